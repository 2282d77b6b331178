/*
 * Opens the menu for this message by storing its id in the shared state, which ClearMessageMenu
 * resets to 0.
 */
package kr.meltetia.app

import androidx.compose.runtime.MutableLongState

/** showMessageMenu 본문 lambda. 인수 2개(msg, messageMenu)를 값으로 붙잡아 생성한다. */
internal class ShowMessageMenuAction(
    private val msg: SocialMessage,
    private val messageMenu: MutableLongState,
) : Function0<Unit> {
    override fun invoke() {
        messageMenu.longValue = msg.id
    }
}
