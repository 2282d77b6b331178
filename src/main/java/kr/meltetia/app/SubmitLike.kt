/*
 * Sends a like for one candidate and routes the server's reply into UI state. A success is ignored
 * if the card is no longer visible. Otherwise the stored creation for the fingerprint is cleared,
 * and the reply's status picks the path: cancelled keeps the card, pending goes to the queue, and
 * anything else goes through applyLikeState. The submitting flag is reset on every path.
 */
package kr.meltetia.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun submitLike(
    api: Api,
    clientId: String,
    candidate: SocialCandidate,
    key: String,
    shown: String,
    stillVisible: () -> Boolean,
    likes: LikeIntentQueue,
    fingerprint: String,
    feedback: MutableState<String>,
    revision: MutableIntState,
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
    submitting: MutableState<Boolean>,
) {
    try {
        // postLikeIntent runs inside socialAttempt, and the result is folded into either a success
        // payload or a failure.
        socialAttempt { postLikeIntent(api, clientId, candidate, key, shown) }.fold(
            onSuccess = { payload ->
                if (!stillVisible()) {
                    // Returning here skips clearing the creation and removing the card, so a reply
                    // that arrives after the card has left the screen changes nothing except the
                    // submitting flag.
                    return@fold
                }
                likes.clearCreation(fingerprint)
                setFeedback(feedback, "")
                if (payload.getString("status") == "cancelled") {
                    setFeedback(feedback, "이 호감은 취소됐어요. 다시 보내려면 답을 확인해 주세요.")
                    // A cancelled like only shows the message and bumps revision, for example from
                    // 4 to 5, to signal a refresh.
                    setRevision(revision, getRevision(revision) + 1)
                    // A cancelled like leaves the card in place.
                    return@fold
                } else if (payload.getString("status") == "pending") {
                    // The pending payload is handed to the like queue, and control then falls
                    // through to the head-of-list removal check below.
                    likes.pending(payload)
                } else {
                    // Every status other than cancelled or pending reaches this call, always with
                    // manual = false and forceOpen = true.
                    applyLikeState(
                        stillVisible,
                        likes,
                        selectAnswer,
                        api,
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
                        payload,
                        manual = false,
                        forceOpen = true,
                    )
                }
                if (getCandidates(candidates).firstOrNull()?.id == candidate.id) {
                    // The card is removed only while it is still first in the list, so a list
                    // already changed elsewhere never loses the wrong entry.
                    removeCandidate(candidates, candidate, loading, revision)
                }
            },
            onFailure = { failure ->
                if (
                    failure is ApiError &&
                    failure.status in setOf(403, 404, 409, 412, 422)
                ) {
                    // Statuses 403, 404, 409, 412 and 422 count as definite rejections, so the
                    // stored creation is dropped before the failure is reported.
                    likes.clearCreation(fingerprint)
                    actionFailure(
                        feedback,
                        error,
                        revision,
                        candidates,
                        candidate,
                        failure,
                        "호감을 예약하지 못했어요.",
                    )
                } else {
                    // Any other failure, including non-ApiError exceptions or a status such as
                    // 500, keeps the creation, shows an unknown-outcome message and bumps
                    // revision.
                    setFeedback(feedback, "호감 예약 결과를 확인할 수 없어요. 연결 후 새로고침해 주세요.")
                    setRevision(revision, getRevision(revision) + 1)
                }
            },
        )
    } finally {
        // Because this is in a finally block, submitting is cleared even if a handler throws.
        setSubmitting(submitting, false)
    }
}
