/*
 * Wraps a plain callback as a DisposableEffectResult so it runs when the effect is disposed.
 */
package kr.meltetia.app

import androidx.compose.runtime.DisposableEffectResult

class AppUpdateBetaUpdateHostEffectDispose(private val onDisposeEffect: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        onDisposeEffect()
    }
}
