/*
 * Effect cleanup that clears the voice composer whenever the effect is disposed.
 */
package kr.meltetia.app

import androidx.compose.runtime.DisposableEffectResult

private class ChatVoiceRecordButtonClearDisposable(
    private val state: VoiceComposer,
) : DisposableEffectResult {
    override fun dispose() {
        state.clear()
    }
}
