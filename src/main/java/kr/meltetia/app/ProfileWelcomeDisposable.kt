/*
 * Adapts a stop callback to a Compose effect result, so disposing the effect runs that callback.
 */
package kr.meltetia.app

import androidx.compose.runtime.DisposableEffectResult

private class ProfileWelcomeDisposable(private val stop: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        stop()
    }
}
