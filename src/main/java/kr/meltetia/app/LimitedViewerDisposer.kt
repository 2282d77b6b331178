/*
 * Acts as the disposal result of a Compose effect, closing the limited viewer when the effect
 * leaves composition. It uses context only to find the activity, and app for the close call
 * itself.
 */
package kr.meltetia.app

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

internal class LimitedViewerDisposer(
    private val context: Context,
    private val closed: MutableState<Boolean>,
    private val app: Context,
    private val api: Api,
    private val key: String?,
    private val ticket: String?,
    private val dismiss: () -> Unit,
    private val image: MutableState<ImageBitmap?>,
    private val ready: MutableState<ReadyPhoto?>,
    private val roomId: Long,
    private val id: Long,
) : DisposableEffectResult {
    override fun dispose() {
        // A configuration change recreates the activity and must not close the viewer, and closed
        // already set means no second close. When activityOrNull returns null, the check counts as
        // false and disposal proceeds.
        if (context.activityOrNull()?.isChangingConfigurations == true || closed.value) return
        closeLimitedViewer(app, api, key, ticket, dismiss, closed, image, ready, roomId, id)
    }
}
