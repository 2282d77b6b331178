/*
 * Wraps developmentHostEnter as a no-argument function object that captures both preference
 * stores, the API and the uid and demo states, so it can be passed wherever a plain callback is
 * expected.
 */
package kr.meltetia.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

class DevelopmentHostEnter(private val mode: SharedPreferences, private val api: Api, private val auth: SharedPreferences, private val uidState: MutableState<String>, private val demoState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = developmentHostEnter(mode, api, auth, uidState, demoState)
}
