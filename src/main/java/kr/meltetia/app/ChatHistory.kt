/*
 * Keeps a chat's messages as Compose state and applies reaction changes by revision, so an older
 * revision never replaces a newer one.
 */
package kr.meltetia.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class ChatHistory {
    var messages by mutableStateOf(listOf<SocialMessage>())
    var cursor: Long? = null
    var hasOlder by mutableStateOf(false)
    var loadingPageReactions: MutableMap<Long, MessageReactions>? = null
    var reactionCursor: Long? = null

    fun updateReaction(id: Long, change: MessageReactions) {
        // binarySearch requires messages sorted by ascending id.
        val index = messages.binarySearch { it.id.compareTo(id) }
        if (index < 0) {
            // 아직 목록에 없는 메시지는 불러오는 중인 페이지에 적용할 최신 반응만 보관한다.
            loadingPageReactions?.let { pending ->
                if (change.revision > (pending[id]?.revision ?: -1L)) pending[id] = change
            }
            return
        }
        if (change.revision <= messages[index].reactions.revision) return
        // A new list is assigned so the state setter fires and readers recompose.
        val updated = messages.toMutableList()
        updated[index] = updated[index].copy(reactions = change)
        messages = updated
    }
}
