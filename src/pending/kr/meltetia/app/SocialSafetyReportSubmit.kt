/*
 * Runs one safety operation against a peer through the API and maps the outcome onto dialog state,
 * clearing sending last.
 */
package kr.meltetia.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.SoftwareKeyboardController

private class SocialSafetyReportSubmit(
    private val operation: String,
    private val roomActionsAvailable: Boolean,
    private val roomId: Long?,
    private val peerId: Long,
    private val reportContext: Context,
    private val api: Api,
    private val reportRef: String,
    private val reportBody: String,
    private val keyboard: SoftwareKeyboardController?,
    private val done: (String) -> Unit,
    private val canOfferBlock: State<Boolean>,
    private val reportReceived: MutableState<Boolean>,
    private val reason: MutableState<String>,
    private val category: MutableState<String?>,
    private val onUnavailable: ((String) -> Unit)?,
    private val error: MutableState<String?>,
    private val sending: MutableState<Boolean>,
) {
    suspend fun submit() {
        val o = socialAttempt {
            executeSocialSafetyReport(operation, roomActionsAvailable, roomId, peerId, reportContext, api, reportRef, reportBody)
        }
        o.onSuccess {
            // A report keeps the dialog open so a block can still be offered.
            if (operation == "report" && (roomId == null || canOfferBlock.value)) {
                // Marks the report as sent and empties reason and category so the form is ready
                // for a follow-up block.
                reportReceived.value = true
                reason.value = ""
                category.value = null
                keyboard?.hide()
            } else {
                // For example, a report in room 5 with canOfferBlock false, or any other
                // operation, closes through done.
                done(operation)
            }
        }
        o.onFailure { e ->
            if (reportReceived.value) {
                error.value = "차단 완료를 확인하지 못했어요. 다시 시도할 수 있어요."
            } else if (onUnavailable != null && e is ApiError && e.status in listOf(403, 404, 409)) {
                // The target is gone or no longer reachable.
                onUnavailable(e.message ?: "")
            } else {
                // Other statuses, or no onUnavailable, land here; a null exception message falls
                // back to a fixed text.
                error.value = e.message ?: "처리하지 못했어요."
            }
        }
        // Runs after either outcome so the form can be submitted again.
        sending.value = false
    }
}
