/*
 * Dismiss handler that closes the message menu by writing 0 to the shared menu state.
 */
package kr.meltetia.app

import androidx.compose.runtime.MutableLongState

/** 메시지 메뉴를 닫는 dismiss 처리. */
internal class ClearMessageMenu(private val messageMenu: MutableLongState) :
    Function0<Unit> {
    override fun invoke() { messageMenu.longValue = 0L }
}
