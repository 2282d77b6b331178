/*
 * Saves meeting-preference changes through the profile draft, then closes with true, or leaves the
 * outcome in UI state on failure. List values become JSONArrays before sending, and cancellation
 * is rethrown. A conflict on keys under review marks the form as submitted instead of showing an
 * error. `savingState` is always cleared.
 */
package kr.meltetia.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun submitPreferenceChanges(
    changes: Map<String, Any>,
    onClose: (Boolean) -> Unit,
    draftState: MutableState<ProfileDraft>,
    serverState: MutableState<MeetingPreferences>,
    submittedForReviewState: MutableState<Boolean>,
    reviewedState: MutableState<Boolean>,
    errorState: MutableState<String>,
    savingState: MutableState<Boolean>,
) {
    try {
        val value = JSONObject()
        // For example, `listOf("a", "b")` is sent as ["a","b"], and scalars are sent as they are.
        for ((key, item) in changes) value.put(key, if (item is List<*>) JSONArray(item) else item)
        draftState.value.saveMeetingPreferences(value, serverState.value.serverFields())
        onClose(true)
    } catch (error: CancellationException) {
        throw error
    } catch (error: ProfileConflictException) {
        // The conflict counts as review only when a pending review key is a preference key;
        // otherwise its message is shown.
        if (draftState.value.reviewKeys.any { it in preferenceKeys }) {
            submittedForReviewState.value = true
            reviewedState.value = true
        } else {
            errorState.value =
                error.localizedMessage ?: "조건을 다시 확인해 주세요."
        }
    } catch (error: Exception) {
        errorState.value =
            error.localizedMessage ?: "조건을 저장하지 못했어요. 다시 시도해 주세요."
    } finally {
        savingState.value = false
    }
}
