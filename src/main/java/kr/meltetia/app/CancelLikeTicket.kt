/*
 * Turns a queued like ticket into one call of cancelLike, forwarding the caller's
 * Compose state holders unchanged together with the ticket's id.
 */
package kr.meltetia.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Only the ticket's id is read; every other argument is passed through as is, so any writes the
 * callee makes land in the caller's state objects.
 */
internal suspend fun cancelLikeTicket(
    ticket: QueuedLike,
    likes: LikeIntentQueue,
    stillVisible: () -> Boolean,
    api: Api,
    selectAnswer: (candidateId: Long, key: String, text: String) -> Unit,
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
) {
    // Arguments go by position, so their order must match cancelLike's parameter
    // list, with the ticket id last after revision.
    cancelLike(
        likes,
        stillVisible,
        api,
        selectAnswer,
        scope,
        latestUndo,
        displayGeneration,
        candidates,
        cardVersion,
        loading,
        accessDenied,
        error,
        newMatch,
        feedback,
        revision,
        ticket.id,
    )
}
