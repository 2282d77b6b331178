/*
 * Disposal result that calls ui.visible(-1) when the effect leaves composition.
 */
package kr.meltetia.app

import androidx.compose.runtime.DisposableEffectResult

internal class AppUpdateBetaUpdateHostDispose(private val ui: UpdateUi) : DisposableEffectResult {
    override fun dispose() {
        ui.visible(-1)
    }
}
