/*
 * The welcome screen's pieces that track the api's unconfirmed-logout flag while composed and
 * edit the api's server address.
 */
package kr.meltetia.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
internal fun rememberUnconfirmedLogout(
    api: Api,
): Boolean {
    var unconfirmedLogout by remember(api) { mutableStateOf(false) }
    // Stop observing unconfirmed logouts when the screen leaves composition
    DisposableEffect(api) { onDispose(api.observeUnconfirmedLogout { unconfirmedLogout = it }) }
    return unconfirmedLogout
}

// Returns null once saved, or the message shown in the settings dialog.
internal fun saveEndpoint(api: Api, endpoint: String): String? {
    try {
        // If the setter rejects the trimmed address with IllegalArgumentException, settings
        // stays open and settingsError holds the message.
        api.baseUrl = endpoint.trim()
        return null
    } catch (_: IllegalArgumentException) {
        return "http 또는 https로 시작하는 서버 주소와 포트를 입력해 주세요."
    }
}
