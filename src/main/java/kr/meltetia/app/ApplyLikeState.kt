/*
 * Settles one like-intent reply on the feed: drops it from the queue, opens a new match's room,
 * tells of an unavailable like, and puts a cancelled like's card back with its card_version.
 */
package kr.meltetia.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal fun applyLikeState(
    stillVisible: () -> Boolean,
    likes: LikeIntentQueue,
    selectAnswer: (Long, String, String) -> Unit,
    api: Api,
    scope: CoroutineScope,
    latestUndo: MutableState<String?>,
    displayGeneration: MutableLongState,
    candidates: MutableState<List<SocialCandidate>>,
    cardVersion: MutableState<String>,
    loading: MutableState<Boolean>,
    accessDenied: MutableState<Boolean>,
    error: MutableState<String>,
    newMatch: MutableState<SocialRoom?>,
    feedback: MutableState<String>,
    revision: MutableIntState,
    data: JSONObject,
    manual: Boolean,
    forceOpen: Boolean,
) {
    likes.remove(data.optString("client_id"))
    when (data.optString("status")) {
        "confirmed" -> {
            // A sent like ends the pass that could still be undone.
            latestUndo.value = null
            if (manual) feedback.value = "이미 호감이 전해져서 취소할 수 없어요."
            if (data.optBoolean("matched") && !data.isNull("room_id")) {
                val roomId = data.getLong("room_id")
                scope.launch {
                    socialAttempt { api.findSocialRoom(roomId) }.getOrNull()?.let { room ->
                        if (forceOpen || stillVisible()) newMatch.value = room
                    }
                }
            }
        }
        "unavailable" -> feedback.value = "지금은 소개할 수 없는 상대라 호감을 보내지 않았어요."
        "cancelled" -> {
            feedback.value = "호감을 취소했어요."
            val item = data.optJSONObject("item")
            if (item == null || !stillVisible()) return
            // The card comes back with its own version; a new generation drops a feed load still
            // running from before.
            val card = item.toSocialCandidate()
            displayGeneration.longValue++
            candidates.value = listOf(card)
            cardVersion.value = item.optString("card_version")
            loading.value = false
            accessDenied.value = false
            error.value = ""
            val key = data.optString("key")
            val text = if (key == "bio") card.bio else card.answers.firstOrNull { it.first == key }?.second
            if (data.optBoolean("choice_unchanged") && text != null) selectAnswer(card.id, key, text)
        }
    }
}
