/*
 * Shows a dialog for reporting one chat message, where the user can report it alone or report it
 * and block. The body previews the selected message's photo, voice note or text, and collects a
 * reason of 1 to 1,000 code points in the shared draft. Either button calls submit, which starts a
 * coroutine that posts the report through ReportSubmission.send and hands the server's "blocked"
 * flag to done. Mutable state in the draft (reason, submittedBlock) and in local state (sending,
 * error, unavailable) decides which buttons are shown and enabled while a request runs or after it
 * fails.
 */
package kr.meltetia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun MessageReportDialog(api: Api, roomId: Long, draft: MessageReportDraft, selected: SocialMessage?, roomActive: Boolean, done: (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // While true, the buttons, the text field and dismissal are all locked, so at most one request
    // is in flight at a time.
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Set by 403/404/410 responses or a gone thumbnail, and never cleared, so the dialog can then
    // only be closed.
    var unavailable by remember { mutableStateOf(false) }
    var detailsExpanded by remember { mutableStateOf(false) }
    var detailsClipped by remember { mutableStateOf(false) }
    val reason = draft.reason.trim()
    // Counts code points rather than chars, so an emoji made of a surrogate pair counts as 1, not
    // 2, toward the 1,000 limit.
    val length = reason.codePointCount(0, reason.length)
    // Once a choice has been sent, sending is still allowed after the selected message disappears
    // (selected becomes null), so the same request can be retried.
    val canSend = !sending && !unavailable && length in 1..1000 && (selected != null || draft.submittedBlock != null)
    fun submit(block: Boolean) {
        // `&&` binds tighter than `||`, so this also returns when an earlier attempt chose the
        // other option. For example, after a failed "report only" (false), submit(true) is
        // refused.
        if (!canSend || draft.submittedBlock != null && draft.submittedBlock != block) return
        // Recorded before the request, so a failed attempt keeps the choice locked and the
        // opposite button stays hidden.
        draft.submittedBlock = block
        sending = true
        error = ""
        scope.launch {
            try {
                val response = ReportSubmission.send(
                    context,
                    api,
                    "/api/rooms/$roomId/messages/${draft.id}/report",
                    "",
                    reason,
                    block,
                )
                done(response.getBoolean("blocked"))
            } catch (cause: CancellationException) {
                // Rethrown so that coroutine cancellation, such as leaving composition, is not
                // shown as an error.
                throw cause
            } catch (cause: ApiError) {
                when (cause.status) {
                    403, 404, 410 -> {
                        unavailable = true
                        error = "이 메시지는 더 이상 신고할 수 없어요. 대화 목록에서 지난 연결을 신고할 수 있어요."
                    }
                    422 -> {
                        // Clearing the choice reopens both buttons and the reason field, so the
                        // user can edit the reason and choose again.
                        draft.submittedBlock = null
                        error = "신고 사유를 다시 확인해 주세요."
                    }
                    else -> error = cause.message.orEmpty()
                }
            } catch (_: Exception) {
                // Any other failure keeps submittedBlock. The outcome is unknown, so only the same
                // choice can be retried.
                error = "접수 결과를 확인할 수 없어요. 같은 선택으로 다시 확인해 주세요."
            } finally {
                // Runs on every path, including cancellation, so the controls unlock again.
                sending = false
            }
        }
    }
    AlertDialog(
        onDismissRequest = { if (!sending) draft.close() },
        title = { Text("이 메시지 신고") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                val image = selected?.image
                val voice = selected?.voice
                Text(
                    when {
                        image != null -> "선택한 사진"
                        voice != null -> "선택한 음성 메시지"
                        else -> "선택한 메시지"
                    },
                    style = MaterialTheme.typography.labelLarge,
                )
                when {
                    // Limited images show only a status label and the message id instead of a
                    // thumbnail.
                    selected != null && image != null && image.limited && !unavailable ->
                        Text("${image.statusLabel(false)}   #${selected.id}", color = socialMuted)
                    selected != null && image != null && !unavailable -> {
                        // Preview keeps the image's aspect ratio, clamped to 0.8..2.4.
                        val ratio = (image.width.toFloat() / image.height).coerceIn(0.8f, 2.4f)
                        Surface(shape = RoundedCornerShape(12.dp), color = socialSage) {
                            ChatImageThumbnail(
                                api,
                                roomId,
                                selected.id,
                                "신고할 사진",
                                Modifier.widthIn(max = 220.dp).aspectRatio(ratio),
                                onDenied = { unavailable = true; error = "이 사진은 더 이상 열 수 없어요. 지난 연결에서 신고할 수 있어요." },
                                fit = ContentScale.Fit,
                            )
                        }
                    }
                    voice != null -> Text("음성 메시지 ${voiceTime(voice.durationMs)}", color = socialMuted)
                    selected != null && image == null -> Surface(shape = RoundedCornerShape(12.dp), color = socialSage) {
                        Column(Modifier.fillMaxWidth().padding(12.dp)) {
                            // Clipping is measured only while collapsed. The expanded layout has
                            // no overflow and would otherwise hide the toggle button.
                            Text(selected.text, maxLines = if (detailsExpanded) Int.MAX_VALUE else 4, overflow = TextOverflow.Ellipsis, onTextLayout = { if (!detailsExpanded) detailsClipped = it.hasVisualOverflow })
                            if (detailsClipped) TextButton(onClick = { detailsExpanded = !detailsExpanded }) { Text(if (detailsExpanded) "접기" else "원문 전체 보기") }
                        }
                    }
                    // Reached only when selected is null. Nothing is shown once the message has
                    // become unavailable.
                    !unavailable -> Text(if (roomActive) "메시지를 다시 확인하고 있어요." else "이 대화는 종료됐어요.", color = socialMuted)
                }
                Text(
                    when {
                        image != null -> "선택한 사진과 작성한 사유가 운영자에게 전달돼요."
                        voice != null -> "선택한 음성과 작성한 사유가 운영자에게 전달돼요."
                        else -> "이 메시지와 작성한 사유가 운영자에게 전달돼요."
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    draft.reason,
                    { draft.reason = it },
                    Modifier.fillMaxWidth(),
                    enabled = !sending && !unavailable && draft.submittedBlock == null && selected != null,
                    label = { Text("신고 사유") },
                    isError = length > 1000,
                    supportingText = if (length > 1000) {{ Text("신고 사유는 1~1,000자로 작성해 주세요.") }} else null,
                    maxLines = 4,
                )
                Text("차단을 선택하면 대화가 종료되고 서로 다시 소개되지 않아요.", color = socialMuted, style = MaterialTheme.typography.bodySmall)
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each button is hidden once the other choice has been submitted, which matches
                // the check in submit.
                if (draft.submittedBlock != true) Button({ submit(false) }, Modifier.fillMaxWidth(), enabled = canSend) { Text("운영자에게 신고") }
                if (draft.submittedBlock != false) OutlinedButton({ submit(true) }, Modifier.fillMaxWidth(), enabled = canSend) { Text("신고하고 차단") }
                TextButton({ draft.close() }, Modifier.fillMaxWidth(), enabled = !sending) { Text(if (unavailable) "닫기" else "취소") }
            }
        },
    )
}
