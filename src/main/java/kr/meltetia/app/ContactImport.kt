/*
 * Imports the device's phone numbers as blocked contacts on the server and reports the outcome
 * through Compose state holders. The read/write helpers only get or set each holder's value.
 * importAll rejects re-entry through the working flag and captures the session token. It then
 * loads numbers off the main thread, or builds a fixed sample set in demo mode, posts them, and
 * writes back the returned list and a notice. Results are dropped if the account scope or token
 * changes while the coroutine is suspended.
 */
package kr.meltetia.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private fun readList(list: MutableState<ContactList?>): ContactList? = list.value
private fun writeList(list: MutableState<ContactList?>, value: ContactList) { list.value = value }

private fun readLoadError(loadError: MutableState<String>): String = loadError.value
private fun writeLoadError(loadError: MutableState<String>, value: String) { loadError.value = value }

private fun readRefresh(refresh: MutableIntState): Int = refresh.intValue
private fun writeRefresh(refresh: MutableIntState, value: Int) { refresh.intValue = value }

private fun readNotice(notice: MutableState<String>): String = notice.value
private fun writeNotice(notice: MutableState<String>, value: String) { notice.value = value }

internal fun isWorking(working: MutableState<Boolean>): Boolean = working.value
private fun writeWorking(working: MutableState<Boolean>, value: Boolean) { working.value = value }

private fun readPendingPermissionOwner(pendingPermissionOwner: MutableState<String?>): String? = pendingPermissionOwner.value
private fun writePendingPermissionOwner(pendingPermissionOwner: MutableState<String?>, value: String?) { pendingPermissionOwner.value = value }

private fun readShowSettings(showSettings: MutableState<Boolean>): Boolean = showSettings.value
private fun writeShowSettings(showSettings: MutableState<Boolean>, value: Boolean) { showSettings.value = value }

private fun readVisibleGroups(visibleGroups: MutableIntState): Int = visibleGroups.intValue
private fun writeVisibleGroups(visibleGroups: MutableIntState, value: Int) { visibleGroups.intValue = value }

private fun readInput(input: MutableState<String?>): String? = input.value
internal fun setInput(input: MutableState<String?>, value: String) { input.value = value }

internal fun removingOf(removing: MutableState<BlockedNumber?>): BlockedNumber? = removing.value
internal fun setRemoving(removing: MutableState<BlockedNumber?>, value: BlockedNumber?) { removing.value = value }

internal fun sharedSuffixOf(sharedSuffix: MutableState<String?>): String? = sharedSuffix.value
internal fun setSharedSuffix(sharedSuffix: MutableState<String?>, value: String?) { sharedSuffix.value = value }

private fun readRemovalInput(removalInput: MutableState<String>): String = removalInput.value
internal fun setRemovalInput(removalInput: MutableState<String>, value: String) { removalInput.value = value }

internal fun dialogErrorOf(dialogError: MutableState<String>): String = dialogError.value
internal fun setDialogError(dialogError: MutableState<String>, value: String) { dialogError.value = value }

internal fun importAll(
    owner: String,
    api: Api,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    notice: MutableState<String>,
    showSettings: MutableState<Boolean>,
    samplePeer: Int,
    context: Context,
    list: MutableState<ContactList?>,
    sample: Boolean = false,
) {
    // Returns without touching any state if an import is already running, the owner is no longer
    // the active account scope, or there is no token.
    if (isWorking(working) || owner != api.accountScope || api.token.isEmpty()) return
    // Sample data is accepted only when the api is in demo mode.
    if (sample && !api.isDemo) return
    // Captured before launching so that later comparisons detect a logout or account switch that
    // happens during the suspensions.
    val session = api.token
    // Set before launch, so a second call arriving before the coroutine runs is already rejected
    // by the working check.
    writeWorking(working, true)
    writeNotice(notice, "")
    writeShowSettings(showSettings, false)
    scope.launch {
        try {
            // With samplePeer 7 the sample book holds "010-0000-0007", "+82 10-0000-0007" and one
            // fixed foreign number.
            val book = if (sample) {
                AddressBook().apply {
                    add("010-0000-000$samplePeer")
                    add("+82 10-0000-000$samplePeer")
                    add("+1 202-555-0143")
                }
            } else {
                // Contact reading runs on the IO dispatcher. A SecurityException thrown here
                // reaches the permission notice below.
                withContext(Dispatchers.IO, AddressBookReader(context))
            }
            // Drop the result if the account or session changed meanwhile.
            if (owner != api.accountScope || session != api.token) return@launch
            if (book.numbers.isEmpty()) {
                // An unsupported count of 0 means the device had no numbers at all. A nonzero
                // count means every number found was filtered out.
                writeNotice(notice, if (book.unsupported == 0) {
                    "이 기기에 저장된 전화번호가 없어요."
                } else {
                    "차단할 수 있는 휴대폰 번호가 없어요."
                })
                return@launch
            }
            val body = JSONObject().put("numbers", JSONArray(book.numbers))
            val res = api.post("/api/me/contact-blocks/import", body)
            // The post suspends too, so the staleness check is repeated before any state is
            // written.
            if (owner != api.accountScope || session != api.token) return@launch
            writeList(list, res.contactList())
            val added = res.getInt("added_count")
            writeNotice(notice, if (added > 0) {
                "연락처 번호 ${added}개를 새로 차단했어요."
            } else {
                "연락처 번호가 모두 차단돼 있어요."
            })
            // Appended to the result sentence. For example, added 3 with unsupported 2 yields both
            // messages in one notice.
            if (book.unsupported > 0) {
                writeNotice(notice, readNotice(notice) + " 등록할 수 없는 번호 ${book.unsupported}개는 제외했어요.")
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation stops the coroutine instead of falling into the generic
            // Exception branch.
            throw e
        } catch (e: SecurityException) {
            writeNotice(notice, "연락처 권한을 확인한 뒤 다시 시도해 주세요.")
        } catch (e: Exception) {
            // An ApiError with status 404 or 405 gets the update-the-server message. Any other
            // failure gets a retry message.
            writeNotice(notice, if (e is ApiError && e.status in setOf(404, 405)) {
                "서버를 최신 버전으로 업데이트한 뒤 다시 시도해 주세요."
            } else {
                "연락처 차단 결과를 확인하지 못했어요. 다시 눌러도 같은 번호가 중복 등록되지 않아요."
            })
        } finally {
            // Runs on every exit from the try, including the early stale-result returns, so the
            // working guard never stays set.
            writeWorking(working, false)
        }
    }
}
