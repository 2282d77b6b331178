/*
 * Creates a badge state per account and, while the screen is resumed, refreshes it every 12
 * seconds; polling restarts whenever the tab or the badge's revision changes.
 */
package kr.meltetia.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun rememberConnectionBadge(api: Api, currentTab: Int): ConnectionBadgeState {
    val baseUrl = api.baseUrl
    val userId = api.userId
    val token = api.token
    // Keyed on the credentials as well, so a login change yields a fresh state with no opened
    // rooms.
    val badge = remember(api, baseUrl, userId, token) { ConnectionBadgeState(api) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val revision = badge.revision
    LaunchedEffect(badge, lifecycle, currentTab, revision) {
        // Poll while the screen is resumed.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (isActive) {
                badge.refresh(revision)
                delay(12_000)
            }
        }
    }
    return badge
}
