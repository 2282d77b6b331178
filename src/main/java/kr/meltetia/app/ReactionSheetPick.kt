/*
 * Click handler for an emoji in the more-reactions sheet. It holds the same nine captured values
 * as ReactionMenuPick and forwards them to pickReaction with msg.id and the picked emoji. A pick
 * from the sheet and a pick from a recent chip are therefore handled identically.
 */
package kr.meltetia.app

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

/** 더보기 시트 이모지 클릭 처리. */
internal class ReactionSheetPick(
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
