/*
 * Small readers and writers of the discovery feed's shared state holders, used by the pass and like actions.
 */
package kr.meltetia.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** The reply's undo_token, or null when it is absent or JSON null. */
internal fun JSONObject.undoToken(): String? = if (isNull("undo_token")) null else optString("undo_token")

internal fun setUndo(undo: MutableState<String?>, token: String?) {
    undo.value = token
}

internal fun setFeedback(feedback: MutableState<String>, message: String) {
    feedback.value = message
}

internal fun setSubmitting(submitting: MutableState<Boolean>, value: Boolean) {
    submitting.value = value
}

internal fun setRevision(revision: MutableIntState, value: Int) {
    revision.intValue = value
}

internal fun getRevision(revision: MutableIntState): Int = revision.intValue

internal fun getCandidates(candidates: MutableState<List<SocialCandidate>>): List<SocialCandidate> = candidates.value

/** Drops the card; the feed shows one card at a time, so an emptied list loads the next one. */
internal fun removeCandidate(
    candidates: MutableState<List<SocialCandidate>>,
    candidate: SocialCandidate,
    loading: MutableState<Boolean>,
    revision: MutableIntState,
) {
    candidates.value = candidates.value.filter { it.id != candidate.id }
    if (candidates.value.isEmpty()) {
        loading.value = true
        revision.intValue++
    }
}

/** A card the server no longer shows answers 403 or 404. */
internal fun cardUnavailable(failure: Throwable): Boolean = failure is ApiError && failure.status in listOf(403, 404)

internal fun actionFailure(
    feedback: MutableState<String>,
    error: MutableState<String>,
    revision: MutableIntState,
    candidates: MutableState<List<SocialCandidate>>,
    candidate: SocialCandidate,
    failure: Throwable,
    fallback: String,
) {
    if (cardUnavailable(failure)) {
        feedback.value = failure.message ?: "지금은 이 소개를 볼 수 없어요."
        candidates.value = candidates.value.filter { it.id != candidate.id }
        revision.intValue++
    } else {
        error.value = failure.message ?: fallback
    }
}
