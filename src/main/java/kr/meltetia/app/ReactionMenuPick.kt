/*
 * Click handler for a recent-emoji chip in a message's menu. It keeps the nine values it was built
 * with and forwards them to pickReaction, adding the message id and the clicked emoji.
 * ReactionSheetPick passes the same arguments, so both pickers follow one path.
 */
package kr.meltetia.app

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

/** 최근 이모지 칩 클릭 처리. */
internal class ReactionMenuPick(
    private val msg: SocialMessage,
    private val sendingReactions: SnapshotStateMap<Long, Boolean>,
    private val history: ChatHistory,
    private val scope: CoroutineScope,
    private val active: MutableState<Boolean>,
    private val messageMenu: MutableLongState,
    private val api: Api,
    private val room: SocialRoom,
    private val feedback: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(emoji: String) {
        pickReaction(sendingReactions, history, scope, active, messageMenu, api, room, feedback, msg.id, emoji)
    }
}
