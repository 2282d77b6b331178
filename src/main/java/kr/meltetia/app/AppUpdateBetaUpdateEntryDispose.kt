/*
 * Disposal result that calls update.visible(-1) when the Compose effect is disposed.
 */
package kr.meltetia.app

import androidx.compose.runtime.DisposableEffectResult

internal class AppUpdateBetaUpdateEntryDispose(private val update: UpdateUi) : DisposableEffectResult {
    override fun dispose() {
        update.visible(-1)
    }
}
