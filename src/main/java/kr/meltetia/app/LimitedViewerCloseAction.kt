/*
 * Bundles a fixed set of viewer arguments into a no-argument function that can be passed around as
 * a callback. Each call forwards all of them unchanged to closeLimitedViewer.
 */
package kr.meltetia.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

internal class LimitedViewerCloseAction(
    private val context: Context,
    private val api: Api,
    private val key: String?,
    private val ticket: String?,
    private val dismiss: () -> Unit,
    private val closed: MutableState<Boolean>,
    private val image: MutableState<ImageBitmap?>,
    private val ready: MutableState<ReadyPhoto?>,
    private val roomId: Long,
    private val id: Long,
) : () -> Unit {
    override fun invoke() {
        closeLimitedViewer(context, api, key, ticket, dismiss, closed, image, ready, roomId, id)
    }
}
