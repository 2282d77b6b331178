/*
 * Removes a lifecycle observer from its owner when a Compose DisposableEffect is disposed, undoing
 * an earlier addObserver.
 */
package kr.meltetia.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
