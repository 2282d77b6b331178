/*
 * Marks the conversation opened only while tab 1 shows that same conversation. Otherwise it throws
 * CancellationException, so coroutine callers treat it as cancellation rather than failure.
 */
package kr.meltetia.app

import androidx.compose.runtime.State
import java.util.concurrent.CancellationException

internal suspend fun markConversationOpened(
    id: Long,
    connections: ConnectionBadgeState,
    tab: State<Int>,
    openConversation: State<Long?>,
) {
    if (tab.value == 1 && openConversation.value == id) {
        connections.markOpened(id)
    } else {
        throw CancellationException("대화방이 변경됐어요.")
    }
}
