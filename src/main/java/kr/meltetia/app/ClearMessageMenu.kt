/*
 * Dismiss handler that closes the message menu by writing 0 to the shared menu state.
 */
package kr.meltetia.app

import androidx.compose.runtime.MutableLongState

/** dismiss 본문 lambda. 인수 1개(messageMenu)를 값으로 붙잡아 생성한다. */
internal class ClearMessageMenu(private val messageMenu: MutableLongState) :
    Function0<Unit> {
    override fun invoke() { messageMenu.longValue = 0L }
}
