/*
 * Runs one safety operation against a peer through the API and maps the outcome onto dialog state,
 * clearing sending last. SocialSafetyDialog is that dialog: a report's reason, or a block.
 */
package kr.meltetia.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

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
        val attempt = socialAttempt {
            executeSocialSafetyReport(operation, roomActionsAvailable, roomId, peerId, reportContext, api, reportRef, reportBody)
        }
        attempt.onSuccess {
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
        attempt.onFailure { e ->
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

private val reportCategories = listOf("불쾌한 사진", "불쾌한 말", "허위 프로필")

/**
 * Asks for a report's reason, with an optional category, or confirms a block. After a report that
 * leaves the dialog open, it goes on to offer a block; done gets the operation that closed it.
 */
@Composable
internal fun SocialSafetyDialog(
    api: Api,
    operation: String,
    peerId: Long,
    peerName: String,
    reportRef: String,
    dismiss: () -> Unit,
    done: (String) -> Unit,
    roomId: Long? = null,
    roomActionsAvailable: Boolean = false,
    canOfferBlock: Boolean = true,
    onUnavailable: ((String) -> Unit)? = null,
) {
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    val offerBlock = rememberUpdatedState(canOfferBlock)
    val reportReceived = rememberSaveable { mutableStateOf(false) }
    val reason = rememberSaveable { mutableStateOf("") }
    val category = rememberSaveable { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    val current = if (reportReceived.value) "block" else operation
    AlertDialog(
        onDismissRequest = { if (!sending.value) dismiss() },
        title = {
            Text(
                when {
                    reportReceived.value -> "신고를 접수했어요"
                    current == "report" -> "${peerName}님 신고"
                    else -> "${peerName}님 차단"
                }
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (current == "report") {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        reportCategories.forEach { label ->
                            FilterChip(category.value == label, {
                                category.value = label.takeIf { it != category.value }
                            }, label = { Text(label) }, enabled = !sending.value)
                        }
                    }
                    OutlinedTextField(reason.value, { reason.value = it }, label = { Text("신고 사유") }, enabled = !sending.value)
                } else {
                    Text("차단하면 서로 소개되지 않고 대화도 할 수 없어요.")
                }
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                sending.value = true
                error.value = null
                val body = listOfNotNull(category.value, reason.value.trim().takeIf(String::isNotEmpty)).joinToString(": ")
                val submit = SocialSafetyReportSubmit(
                    current, roomActionsAvailable, roomId, peerId, context, api, reportRef, body, keyboard, done,
                    offerBlock, reportReceived, reason, category, onUnavailable, error, sending,
                )
                scope.launch { submit.submit() }
            }, enabled = !sending.value) { Text(if (current == "report") "신고하기" else "차단하기") }
        },
        dismissButton = { TextButton(onClick = dismiss, enabled = !sending.value) { Text("닫기") } },
    )
}
