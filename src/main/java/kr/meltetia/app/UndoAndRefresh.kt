/*
 * Runs the undo-pass request and applies its outcome to shared Compose state, clearing the
 * submitting flag once either outcome is handled.
 */
package kr.meltetia.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal suspend fun undoAndRefresh(
    api: Api,
    token: String,
    stillVisible: () -> Boolean,
    candidates: MutableState<List<SocialCandidate>>,
    undo: MutableState<String?>,
    feedback: MutableState<String>,
    revision: MutableIntState,
    error: MutableState<String>,
    submitting: MutableState<Boolean>,
    cardVersion: MutableState<String>,
    displayGeneration: MutableLongState,
) {
    socialAttempt { undoPass(api, token) }
        .onSuccess { restored ->
            if (stillVisible()) {
                // The restored candidate replaces the whole list rather than joining it, with its
                // card_version; a new generation drops any feed load still running from the pass.
                displayGeneration.longValue++
                candidates.value = listOf(restored.toSocialCandidate())
                cardVersion.value = restored.optString("card_version")
                undo.value = null
                feedback.value = "지나간 소개를 다시 가져왔어요."
            }
        }
        .onFailure { failure ->
            if (cardUnavailable(failure)) {
                undo.value = null
                feedback.value = "지금은 이 소개를 다시 볼 수 없어요."
                // The unavailable-card case leaves candidates untouched and only bumps revision
                // for whatever observes it.
                revision.intValue++
            } else {
                error.value = failure.message ?: "소개를 다시 가져오지 못했어요."
            }
        }
    submitting.value = false
}
