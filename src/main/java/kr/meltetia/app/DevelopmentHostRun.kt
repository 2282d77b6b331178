/*
 * Wipes the offline store and every demo preferences namespace on the IO dispatcher, then
 * reselects the development host and bumps the refresh counter. Any other failure becomes an error
 * message plus an epoch bump.
 */
package kr.meltetia.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun developmentHostRun(context: Context, api: Api, auth: SharedPreferences, mode: SharedPreferences, uidState: MutableState<String>, menuState: MutableState<Boolean>, errorState: MutableState<String>, epochState: MutableIntState, refreshState: MutableIntState, confirmResetState: MutableState<Boolean>, busyState: MutableState<Boolean>) {
    try {
        withContext(Dispatchers.IO) {
            OfflineStore.get(context).reset()
            // Clear every demo preferences namespace
            listOf("meltetia", "chat-drafts", "profile-drafts", "report-retries", "photo-view-close", "like-intent-receipts").forEach { namespace -> context.getSharedPreferences("demo-$namespace", Context.MODE_PRIVATE).edit().clear().commit() }
        }
        // Runs only after the IO block has returned, so host selection starts once the stores are
        // already cleared.
        developmentHostSelect(api, auth, mode, uidState, menuState, errorState, epochState, 1L); refreshState.intValue += 1
    } catch (error: CancellationException) { throw error } catch (error: Exception) {
        errorState.value = error.localizedMessage ?: "초기화하지 못했어요."; epochState.intValue += 1
    } finally { confirmResetState.value = false; busyState.value = false }
}
