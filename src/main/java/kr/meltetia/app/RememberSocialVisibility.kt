/*
 * Tracks whether the current lifecycle is at least STARTED and keeps that in a remembered
 * SocialVisibility's foreground flag, so callers can read it.
 */
package kr.meltetia.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
internal fun rememberSocialVisibility(): SocialVisibility {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on lifecycle so a new owner gets a new instance, seeded with that owner's current
    // state.
    val visibility = remember(lifecycle) {
        SocialVisibility(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    }
    DisposableEffect(lifecycle, visibility) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> visibility.setStarted(true)
                Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY -> visibility.setStarted(false)
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        // Re-read after adding the observer, because the state may have moved since remember ran.
        visibility.setStarted(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        onDispose {
            lifecycle.removeObserver(observer)
            // Cleared on dispose so a dropped holder never reads as started.
            visibility.setStarted(false)
        }
    }
    return visibility
}
