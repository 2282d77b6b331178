/*
 * Renders the section where the signed-in account manages phone numbers it has blocked from being
 * introduced. The block list loads once per user id, base URL and retry count. Every change (bulk
 * import from device contacts or a sample address book, a single typed number, or a removal)
 * replaces `current` with the list that call returns. A shared `working` flag disables conflicting
 * buttons and dialog dismissal while any request runs. The two dialogs open and close purely from
 * state: a non-null `input` opens the manual block dialog, and a non-null `sharedSuffix` or
 * `removing` opens the removal dialog.
 */
package kr.meltetia.app

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Until the first list arrives, the section shows only a progress bar or a retry notice and
 * returns early, so neither dialog can open while `current` is null.
 */
@Composable
internal fun ContactBlocksForAccount(
    api: Api,
    onVerify: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means no list has loaded yet. Reloads do not reset it here, so a reload keeps the
    // previous list on screen until the new one replaces it.
    val currentState = remember { mutableStateOf<ContactList?>(null) }
    var current by currentState
    var loadError by remember { mutableStateOf("") }
    // Incremented by the retry notice only to restart the loading effect below.
    var refreshKey by remember { mutableIntStateOf(0) }
    val noticeState = remember { mutableStateOf("") }
    var notice by noticeState
    val workingState = remember { mutableStateOf(false) }
    var working by workingState
    // Scope the grant to the account and survive the system settings screen.
    val owner = api.accountScope
    // Non-null only while a permission request is in flight. It records the account scope the
    // request was made for, so a result that arrives after an account switch is ignored. It is
    // saveable so it survives the activity being recreated.
    val pendingOwnerState = rememberSaveable { mutableStateOf<String?>(null) }
    val pendingOwner by pendingOwnerState
    val showSettingsState = rememberSaveable { mutableStateOf(false) }
    var showSettings by showSettingsState
    // Number of suffix groups drawn. Each tap on the more button adds 20, so 45 groups show as 20,
    // then 40, then all 45, and the button then disappears.
    var visibleGroups by remember { mutableIntStateOf(20) }
    // Null keeps the manual block dialog hidden. An empty string opens it with an empty field.
    val inputState = remember { mutableStateOf<String?>(null) }
    var input by inputState
    // Set only when the tapped suffix group holds exactly one number; a shared suffix uses
    // `sharedSuffix` instead.
    val removingState = remember { mutableStateOf<BlockedNumber?>(null) }
    var removing by removingState
    // Set when several registered numbers share the same last four digits.
    val sharedSuffixState = remember { mutableStateOf<String?>(null) }
    var sharedSuffix by sharedSuffixState
    val removalInputState = remember { mutableStateOf("") }
    var removalInput by removalInputState
    // A fresh request id whenever the removal target or the typed number changes.
    val removalRequestId = remember(sharedSuffix, removalInput) { UUID.randomUUID().toString() }
    val dialogErrorState = remember { mutableStateOf("") }
    var dialogError by dialogErrorState

    // A change to any key cancels the running load and starts a new one; `loadError` is cleared
    // first so the notice disappears during the retry.
    LaunchedEffect(api.userId, api.baseUrl, refreshKey) {
        loadError = ""
        try {
            current = api.get("/api/me/contact-blocks").contactList()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            loadError = "등록한 번호를 불러오지 못했어요. 다시 시도해 주세요."
        }
    }

    // The demo peer is the other sample account: user id "2" gets 1, and any other id gets 2.
    val samplePeer = if (api.userId == "2") 1 else 2
    val permission = Manifest.permission.READ_CONTACTS

    // Clearing all three makes `removalSuffix` null, which closes the removal dialog. Resetting
    // the typed text also yields a new request id.
    fun cancelRemoval() {
        removing = null
        sharedSuffix = null
        removalInput = ""
    }

    // With `sample` true, fixed numbers for `samplePeer` are used instead of reading device
    // contacts; ContactImport.kt's importAll carries the flow.
    fun importAll(sample: Boolean) {
        importAll(owner, api, scope, workingState, noticeState, showSettingsState, samplePeer, context, currentState, sample)
    }

    // Runs when the system permission dialog returns, possibly after the activity was recreated,
    // which is why it reads the saved `pendingOwner`.
    val requestLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        onPermissionResult(owner, api, context, permission, pendingOwnerState, scope, workingState, noticeState, showSettingsState, samplePeer, currentState, granted)
    }

    ProfileTitle(
        "지인 차단",
        "등록한 번호로 본인인증한 사람과는 앞으로 서로 소개되지 않아요.",
    )

    val list = current
    if (list == null) {
        if (loadError.isNotBlank()) {
            // Tapping the notice bumps `refreshKey` to rerun the load.
            SocialNotice(loadError) { refreshKey += 1 }
        } else {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // Everything below, including both dialogs, is composed only once a list exists.
        return
    }

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            if (api.isDemo) {
                "이 기기의 연락처에서 휴대폰 번호만 읽어 시연 계정에 등록해요. 이름은 읽지 않고 번호는 기기 안에서만 처리해요."
            } else {
                "이 기기의 연락처에서 휴대폰 번호만 서버로 보내 차단해요. 이름은 읽지 않아요."
            },
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            color = socialInk,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Shown only in debug builds for non-demo accounts, pointing testers to the test contacts.
        if (BuildConfig.DEBUG && !api.isDemo) {
            Text(
                "PC와 연결한 로컬 베타에서는 테스트용 연락처를 사용해 주세요.",
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                color = socialMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The button also stays disabled while `pendingOwner` is set, so a second permission
        // request cannot start before the first one returns.
        ProfileButton(
            if (working) "처리 중…" else "연락처 전체 차단",
            enabled = !working && pendingOwner == null,
        ) {
            // When the permission is already held, the import starts at once without a system
            // dialog; ContactBlocksActions.kt's requestContactsAccess carries the flow.
            requestContactsAccess(context, permission, owner, requestLauncher, api, scope, workingState, noticeState, showSettingsState, samplePeer, currentState, pendingOwnerState)
        }
        if (showSettings) {
            TextButton(
                onClick = {
                    notice = ""
                    try {
                        // The NEW_TASK flag allows starting from a non-Activity context. If no
                        // activity handles the settings intent, a notice is shown instead of a
                        // crash.
                        context.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.packageName, null),
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    } catch (_: ActivityNotFoundException) {
                        notice = "설정을 열지 못했어요."
                    }
                },
            ) { Text("설정 열기") }
        }
        if (api.isDemo) {
            // With `samplePeer` 2, for example, the text names account 2 with a number ending
            // 0002, plus a sample number ending 0143.
            Text(
                "예시 주소록에는 시연 계정 ${samplePeer}번(끝자리 000${samplePeer})과 가상 번호(끝자리 0143)가 있어요. 실제 연락처를 읽지 않고 두 번호를 차단해 볼 수 있어요.",
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                color = socialMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedButton(
                onClick = { importAll(true) },
                enabled = !working && pendingOwner == null,
            ) { Text("예시 주소록으로 차단") }
        }
        // Setting `input` to an empty string opens the manual dialog. Old notices and dialog
        // errors are cleared so they do not carry over.
        TextButton(
            onClick = {
                input = ""
                dialogError = ""
                notice = ""
            },
            enabled = !working,
        ) { Text("번호를 직접 확인하고 차단") }
    }
    // The polite live region makes screen readers announce a new notice without interrupting.
    if (notice.isNotBlank()) {
        Text(
            notice,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            color = socialInk,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    HorizontalDivider(color = socialLine)
    Text(
        "등록한 번호 ${list.entries.size}개",
        modifier = Modifier.semantics { heading() },
        color = socialInk,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium,
    )
    if (list.entries.isEmpty()) {
        Text("아직 등록한 번호가 없어요.", color = socialMuted, style = MaterialTheme.typography.bodyMedium)
    }
    // `groupBy` keeps first-appearance order. Entries ending 1234, 1234 and 5678 give two rows:
    // "1234 (2개)" and "5678".
    val groups = remember(list.entries) { list.entries.groupBy { it.last4 } }
    groups.entries.take(visibleGroups).forEach { (last4, numbers) ->
        key(last4) {
            // Null for a group of two or more numbers, which switches the row to the full-number
            // removal flow.
            val number = numbers.singleOrNull()
            Row(
                Modifier.fillMaxWidth().heightIn(min = 48.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    if (number == null) "끝자리 $last4 (${numbers.size}개)" else "끝자리 $last4",
                    modifier = Modifier.weight(1f),
                    color = socialInk,
                )
                // A single-number group sets `removing`; a shared group sets only `sharedSuffix`.
                // The other field is cleared so exactly one removal mode is active.
                TextButton(
                    onClick = {
                        if (number != null) {
                            removing = number
                            sharedSuffix = null
                        } else {
                            removing = null
                            sharedSuffix = last4
                        }
                        removalInput = ""
                        dialogError = ""
                    },
                    modifier = Modifier.semantics {
                        contentDescription = if (number == null) {
                            "끝자리 $last4 번호로 해제"
                        } else {
                            "끝자리 $last4 차단 해제"
                        }
                    },
                    enabled = !working,
                ) {
                    Text(if (number == null) "번호로 해제" else "해제")
                }
            }
        }
    }
    // The more button appears only while some groups are still hidden.
    if (groups.size > visibleGroups) {
        TextButton(onClick = { visibleGroups += 20 }) { Text("더 보기") }
    }

    HorizontalDivider(color = socialLine)
    Text(
        "새로 저장한 연락처도 차단하려면 전체 차단을 다시 눌러 주세요. 주소록에서 삭제한 번호도 직접 해제하기 전까지 차단을 유지해요.",
        color = socialMuted,
        style = MaterialTheme.typography.bodySmall,
    )
    Text(
        "번호를 하나라도 등록하면 번호 확인 전인 상대도 서로 소개하지 않아요. 지인이 다른 번호로 인증하면 소개될 수 있어요.",
        color = socialMuted,
        style = MaterialTheme.typography.bodySmall,
    )
    Text(
        "상대의 가입 여부는 표시하지 않고 알림도 보내지 않아요. 이미 연결된 사람은 대화방에서 차단할 수 있어요.",
        color = socialMuted,
        style = MaterialTheme.typography.bodySmall,
    )

    // Shown while the account's own number is not yet linked; `onVerify` is left to the caller.
    if (!list.linked) {
        Text(
            "지인 번호는 지금 등록할 수 있어요. 지인이 등록한 내 번호도 확인되도록 본인인증을 해 주세요.",
            color = socialInk,
            style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedButton(onClick = onVerify, enabled = !working) { Text("본인인증과 연락처 확인") }
    }

    val pendingInput = input
    if (pendingInput != null) {
        // Tapping outside or pressing back does nothing while a request is running, so the result
        // always lands in an open dialog.
        AlertDialog(
            onDismissRequest = { if (!working) input = null },
            confirmButton = {
                registerButton(scope, api, removalRequestId, workingState, currentState, removalInputState, inputState, dialogErrorState, noticeState, pendingInput, removingState, sharedSuffixState)
            },
            dismissButton = { TextButton(onClick = { input = null }, enabled = !working) { Text("닫기") } },
            title = { Text("번호를 직접 확인하고 차단") },
            text = { accountInputColumn(workingState, pendingInput, inputState, dialogErrorState) },
        )
    }

    // When a suffix is shared, `removing` is null and the user must type the full number.
    val multipleRemoval = sharedSuffix != null
    // `sharedSuffix` wins when set. Otherwise the suffix comes from the single number being
    // removed, and null keeps the dialog closed.
    val removalSuffix = sharedSuffix ?: removing?.last4
    if (removalSuffix != null) {
        AlertDialog(
            onDismissRequest = { if (!working) cancelRemoval() },
            confirmButton = {
                unblockButton(scope, api, removalRequestId, workingState, removalInputState, removingState, sharedSuffixState, currentState, multipleRemoval, inputState, dialogErrorState, noticeState)
            },
            dismissButton = { TextButton(onClick = ::cancelRemoval, enabled = !working) { Text("취소") } },
            title = { Text(if (multipleRemoval) "어느 번호를 해제할까요?" else "끝자리 $removalSuffix 번호를 해제할까요?") },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (multipleRemoval) {
                        Text("끝자리 ${removalSuffix}인 번호가 여러 개예요. 해제할 번호 전체를 입력해 주세요.")
                        // An edit that would make the text longer than 48 characters is dropped
                        // entirely, and the previous text stays in the field.
                        OutlinedTextField(
                            value = removalInput,
                            onValueChange = {
                                if (it.length <= 48) {
                                    removalInput = it
                                    dialogError = ""
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !working,
                            label = { Text("번호 전체") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                            singleLine = true,
                        )
                    }
                    Text("이 번호로 인증한 사람과 다시 소개될 수 있어요.")
                    // The error uses a polite live region so a failed removal is announced while
                    // focus stays in the dialog.
                    if (dialogError.isNotBlank()) {
                        Text(
                            dialogError,
                            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
        )
    }
}
