/*
 * Lets a Compose disposable effect deactivate the API when the effect leaves.
 */
package kr.meltetia.app

import androidx.compose.runtime.DisposableEffectResult

internal class ApiDisposable(private val api: Api) : DisposableEffectResult {
    override fun dispose() = api.deactivate()
}
