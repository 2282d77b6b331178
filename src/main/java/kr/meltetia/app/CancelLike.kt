/*
 * Cancels one queued like: keeps a cancel receipt until the server answers, marks the like as being
 * cancelled, and settles the reply through applyLikeState.
 */
package kr.meltetia.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun cancelLike(
    likes: LikeIntentQueue,
    stillVisible: () -> Boolean,
    api: Api,
    selectAnswer: (Long, String, String) -> Unit,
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
    id: String,
) {
    likes.rememberCancel(id)
    if (id !in likes.cancelling) likes.cancelling += id
    try {
        socialAttempt { api.delete("/api/like-intents/$id") }
            .onSuccess { reply ->
                applyLikeState(
                    stillVisible, likes, selectAnswer, api, scope, latestUndo, displayGeneration, candidates,
                    cardVersion, loading, accessDenied, error, newMatch, feedback, revision, reply,
                    manual = true, forceOpen = false,
                )
                likes.finishCancel(id)
            }
            .onFailure { failure ->
                // A like the server no longer knows has nothing left to cancel.
                if (failure is ApiError && failure.status == 404) {
                    likes.finishCancel(id)
                    likes.remove(id)
                } else {
                    feedback.value = failure.message ?: "호감 취소를 확인하지 못했어요. 다시 시도해 주세요."
                }
            }
    } finally {
        likes.cancelling.remove(id)
    }
}
