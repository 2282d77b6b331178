/*
 * Welcome screen that keeps its form state in remembered variables, tracks the api's
 * unconfirmed-logout flag while composed, and edits the api's server address through a settings
 * state.
 */
package kr.meltetia.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
fun WelcomeScreen(
    api: Api,
    onAuthenticated: () -> Unit,
) {
    var mode by remember { mutableStateOf("") }
    var answer by remember { mutableStateOf("") }
    var login by remember { mutableStateOf("") }
    var settings by remember { mutableStateOf(false) }
    var endpoint by remember { mutableStateOf("") }
    var settingsError by remember { mutableStateOf("") }
    var unconfirmedLogout by remember { mutableStateOf(false) }
    // Stop observing unconfirmed logouts when the screen leaves composition
    DisposableEffect(api) { onDispose(api.observeUnconfirmedLogout { unconfirmedLogout = it }) }
    // Loads the current address and clears any earlier error, so settings opens from the live
    // value.
    fun openSettings() {
        endpoint = api.baseUrl
        settingsError = ""
        settings = true
    }
    fun saveEndpoint() {
        try {
            // If the setter rejects the trimmed address with IllegalArgumentException, settings
            // stays open and settingsError holds the message.
            api.baseUrl = endpoint.trim()
            settings = false
        } catch (_: IllegalArgumentException) {
            settingsError = "http 또는 https로 시작하는 서버 주소와 포트를 입력해 주세요."
        }
    }
}
