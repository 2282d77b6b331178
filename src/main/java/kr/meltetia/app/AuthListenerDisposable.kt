/*
 * Unregisters the auth store's change listener when the owning Compose effect is disposed, so it
 * stops receiving updates.
 */
package kr.meltetia.app

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

internal class AuthListenerDisposable(private val auth: SharedPreferences, private val listener: SharedPreferences.OnSharedPreferenceChangeListener) : DisposableEffectResult {
    override fun dispose() = auth.unregisterOnSharedPreferenceChangeListener(listener)
}
