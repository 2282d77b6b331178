/*
 * Handles the side effects of a contact-blocking screen: checking and requesting the contacts
 * permission, importing contacts, adding or removing blocked numbers through the Api, and opening
 * the app's system settings page. The functions share Compose MutableState holders. `working`
 * rejects overlapping requests, `notice` and `dialogError` carry messages for the user, and `list`
 * holds the latest ContactList returned by the server. `requestContactsAccess` records
 * `pendingPermissionOwner` before launching the permission request, and `onPermissionResult`
 * consumes it afterwards. Both paths finish in `importAll`.
 */
package kr.meltetia.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Handles the contacts permission result; imports only if the request still belongs to the active account.
internal fun onPermissionResult(
    owner: String, api: Api, context: Context, permission: String,
    pendingPermissionOwner: MutableState<String?>, scope: CoroutineScope,
    working: MutableState<Boolean>, notice: MutableState<String>,
    showSettings: MutableState<Boolean>, samplePeer: Int,
    list: MutableState<ContactList?>, granted: Boolean,
) {
    val requested = pendingPermissionOwner.value
    // The pending owner is cleared before the check, so a repeated or late result can never start
    // a second import.
    pendingPermissionOwner.value = null
    // If the account changed while the dialog was open, the result is dropped silently and no
    // notice is shown.
    if (requested == owner && owner == api.accountScope) {
        if (granted) {
            importAll(owner, api, scope, working, notice, showSettings, samplePeer, context, list)
        } else {
            notice.value = "연락처를 가져오려면 연락처 읽기 권한을 허용해 주세요."
            // After a denial, a false rationale flag usually means the user chose not to be asked
            // again, so the settings shortcut is offered. A non-Activity context also shows it.
            showSettings.value = !(context is Activity &&
                context.shouldShowRequestPermissionRationale(permission))
        }
    }
}

/**
 * Runs one of three operations chosen by the arguments. A non-null `shared` means removal by full
 * number, a non-null `remove` means deletion by id, and otherwise the `input` number is added. It
 * returns silently when no list is loaded or a request is already running.
 */
internal fun change(
    scope: CoroutineScope,
    list: MutableState<ContactList?>,
    working: MutableState<Boolean>,
    removalInput: MutableState<String>,
    input: MutableState<String?>,
    dialogError: MutableState<String>,
    api: Api,
    removalRequest: String,
    notice: MutableState<String>,
    removing: MutableState<BlockedNumber?>,
    sharedSuffix: MutableState<String?>,
    remove: BlockedNumber?,
    shared: String? = null,
) {
    val before = list.value ?: return
    if (working.value) return
    val typed = removalInput.value.trim()
    val normalized = input.value?.trim().orEmpty()
    // The entered number must end with the shared suffix before its removal is requested.
    if (shared != null) {
        // Example: typed "010-1234-5678" gives "01012345678", which passes when `shared` is
        // "5678".
        val digits = typed.filter { it in '0'..'9' }
        if (!digits.endsWith(shared)) {
            dialogError.value = "끝자리 ${shared}인 휴대폰 번호를 입력해 주세요."
            return
        }
    }
    // The flag is set before launching, so a second tap before the coroutine starts is rejected by
    // the check above.
    working.value = true
    dialogError.value = ""
    scope.launch {
        try {
            val json = when {
                shared != null -> api.post(
                    "/api/me/contact-blocks/remove-number",
                    JSONObject()
                        .put("number", typed)
                        .put("request_id", removalRequest),
                )
                remove != null -> api.delete("/api/me/contact-blocks/${Uri.encode(remove.id)}")
                else -> api.post(
                    "/api/me/contact-blocks",
                    JSONObject().put("numbers", JSONArray().put(normalized)),
                )
            }
            val result = json.contactList()
            // The list is replaced even when the removal did not match, so the screen always shows
            // the server's copy.
            list.value = result
            if (shared != null && !json.getBoolean("removed")) {
                dialogError.value = "등록한 번호 중 일치하는 번호가 없어요. 전체 번호를 다시 확인해 주세요."
                return@launch
            }
            notice.value = when {
                shared != null -> "입력한 번호의 차단을 해제했어요."
                remove != null -> "끝자리 ${remove.last4} 번호의 차단을 해제했어요."
                else -> {
                    // Without an added_count, a new entry with the submitted last four digits means it was added.
                    val added = json.takeIf { it.has("added_count") }
                        ?.let { it.getInt("added_count") > 0 }
                        ?: run {
                            // `before` is the snapshot taken at call time. Example: old ids {a, b}
                            // and input "010-9876-4321" give suffix "4321". A new entry c ending
                            // 4321 counts as added, while only old entries means the number was
                            // already there.
                            val existing = before.entries.map { it.id }.toSet()
                            val submittedSuffix =
                                normalized.filter { it in '0'..'9' }.takeLast(4)
                            result.entries.any {
                                it.last4 == submittedSuffix && it.id !in existing
                            }
                        }
                    if (added) "번호를 등록했어요."
                    else "이미 등록한 번호예요."
                }
            }
            // The dialog state is cleared only on success. On failure the typed text stays so the
            // user can retry.
            input.value = null
            removing.value = null
            sharedSuffix.value = null
            removalInput.value = ""
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen is not reported as a failed
            // change.
            throw e
        } catch (e: Exception) {
            // A 422 status is treated as a badly formatted number, and every other failure gets
            // the generic retry message.
            dialogError.value = if (e is ApiError && e.status == 422)
                "010으로 시작하는 휴대폰 번호나 국가번호를 포함한 번호를 입력해 주세요."
            else "변경 결과를 확인하지 못했어요. 다시 시도해 주세요."
        } finally {
            // This runs after success, the early `return@launch`, errors and cancellation alike,
            // so the screen never stays locked.
            working.value = false
        }
    }
}

// Imports right away when the permission is held, otherwise asks for it on behalf of the owner.
internal fun requestContactsAccess(
    context: Context, permission: String, owner: String,
    permissionRequest: ManagedActivityResultLauncher<String, Boolean>,
    api: Api, scope: CoroutineScope, working: MutableState<Boolean>,
    notice: MutableState<String>, showSettings: MutableState<Boolean>,
    samplePeer: Int, list: MutableState<ContactList?>,
    pendingPermissionOwner: MutableState<String?>,
) {
    if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
        importAll(owner, api, scope, working, notice, showSettings, samplePeer, context, list)
    } else {
        // The owner is stored before launching so `onPermissionResult` can tell whether the answer
        // still applies.
        pendingPermissionOwner.value = owner
        permissionRequest.launch(permission)
    }
}

private fun openAppSettings(context: Context, columnScope: ColumnScope, notice: MutableState<String>) {
    val intent = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", context.packageName, null),
    )
    // If no activity can handle the settings intent, the notice asks the user to grant the
    // permission in settings themselves.
    runCatching { context.startActivity(intent) }
        .onFailure { notice.value = "설정에서 사이결의 연락처 권한을 허용해 주세요." }
}
