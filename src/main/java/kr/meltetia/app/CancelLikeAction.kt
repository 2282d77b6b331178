/*
 * Captures the id of one like together with every queue, scope, callback and state holder that
 * cancelLike needs, so the cancellation can be started later through a single suspending run call.
 */
package kr.meltetia.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Cancels the like with the given id through cancelLike. */
internal class CancelLikeAction(
    private val id: String,
    private val likes: LikeIntentQueue,
    private val stillVisible: () -> Boolean,
    private val api: Api,
    private val selectAnswer: (Long, String, String?) -> Unit,
    private val scope: CoroutineScope,
    private val latestUndo: MutableState<String?>,
    private val displayGeneration: MutableLongState,
    private val candidates: MutableState<List<SocialCandidate>>,
    private val cardVersion: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val accessDenied: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val newMatch: MutableState<SocialRoom?>,
    private val feedback: MutableState<String>,
    private val revision: MutableIntState,
) {
    suspend fun run() {
        // Arguments are passed by position in cancelLike's order, with the id last; swapping two
        // of the same-typed MutableState holders here would still compile but write results into
        // the wrong state.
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
            id,
        )
    }
}
