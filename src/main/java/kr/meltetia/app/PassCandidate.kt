/*
 * Posts a pass for a candidate. On success it stores the reply's undo token, clears feedback and
 * removes the card. On failure it passes the error to actionFailure with a fallback message.
 */
package kr.meltetia.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun passCandidate(
    api: Api,
    candidate: SocialCandidate,
    undo: MutableState<String?>,
    feedback: MutableState<String>,
    submitting: MutableState<Boolean>,
    candidates: MutableState<List<SocialCandidate>>,
    loading: MutableState<Boolean>,
    revision: MutableIntState,
    error: MutableState<String>,
) {
    // The submitting reset runs in also rather than in finally, so it happens only when neither
    // handler throws.
    socialAttempt { api.post("/api/passes/${candidate.id}") }.fold(
        onSuccess = { payload ->
            setUndo(undo, payload.undoToken())
            setFeedback(feedback, "")
            removeCandidate(candidates, candidate, loading, revision)
        },
        onFailure = { failure ->
            actionFailure(
                feedback,
                error,
                revision,
                candidates,
                candidate,
                failure,
                "다음 소개를 불러오지 못했어요.",
            )
        },
    ).also { setSubmitting(submitting, false) }
}
