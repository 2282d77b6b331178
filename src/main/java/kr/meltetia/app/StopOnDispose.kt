/*
 * Adapts a stop callback into a DisposableEffect result that runs it on dispose.
 */
package kr.meltetia.app

import androidx.compose.runtime.DisposableEffectResult

internal class StopOnDispose(private val stop: () -> Unit) : DisposableEffectResult {
    override fun dispose() = stop()
}
