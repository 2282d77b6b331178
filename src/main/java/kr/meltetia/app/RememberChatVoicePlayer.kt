/*
 * Remembers a ChatVoicePlayer for one room, polls its position while it plays, and stops it when
 * it leaves composition or when active turns false.
 */
package kr.meltetia.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay

@Composable
internal fun rememberChatVoicePlayer(api: Api, roomId: Long, active: Boolean): ChatVoicePlayer {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val player = remember(api, roomId) { ChatVoicePlayer(api, roomId, context, scope) }
    DisposableEffect(player) { StopOnDispose(player::stop) }
    LaunchedEffect(player, active) { if (!active) player.stop() }
    LaunchedEffect(player, player.playing) {
        while (player.playing) {
            player.refreshPosition()
            delay(200)
        }
    }
    return player
}
