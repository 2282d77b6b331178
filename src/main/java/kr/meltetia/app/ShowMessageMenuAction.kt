/*
 * Opens the menu for this message by storing its id in the shared state, which ClearMessageMenu
 * resets to 0.
 */
package kr.meltetia.app

import androidx.compose.runtime.MutableLongState

/** 이 메시지의 메뉴를 연다. */
internal class ShowMessageMenuAction(
    private val msg: SocialMessage,
    private val messageMenu: MutableLongState,
) : Function0<Unit> {
    override fun invoke() {
        messageMenu.longValue = msg.id
    }
}
