/*
 * Effect cleanup that, for modal buttons only, reports visibility false through the latest
 * callback held in the state.
 */
package kr.meltetia.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class ChatVoiceRecordButtonDisposable(
    private val modal: Boolean,
    private val visibilityChanged: State<(Boolean) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        if (modal) visibilityChanged.value(false)
    }
}
