/*
 * Ends a limited photo view once: clears the shown photo, saves the ticket, sends the close in the
 * background and dismisses the viewer.
 */
package kr.meltetia.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun closeLimitedViewer(
    app: Context,
    api: Api,
    key: String?,
    ticket: String?,
    dismiss: () -> Unit,
    closed: MutableState<Boolean>,
    image: MutableState<ImageBitmap?>,
    ready: MutableState<ReadyPhoto?>,
    roomId: Long,
    id: Long,
) {
    if (closed.value) return
    closed.value = true
    image.value = null
    ready.value = null
    // The ticket is written before the request, so a failed or lost request is still retried by
    // closePreviousView.
    if (key != null) {
        app.getSharedPreferences(api.prefName("photo-view-close"), Context.MODE_PRIVATE).edit()
            .putString(key, ticket).apply()
        CoroutineScope(Dispatchers.IO).launch { socialAttempt { closePreviousViewSuspend(app, api, key, roomId, id) } }
    }
    dismiss()
}
