/*
 * Report button handler that first closes the message menu by writing 0, then hands this message's
 * id to the report draft's select.
 */
package kr.meltetia.app

import androidx.compose.runtime.MutableLongState

/** 신고 버튼 클릭 처리. */
internal class ReportMessageAction(
    private val messageReport: MessageReportDraft,
    private val msg: SocialMessage,
    private val messageMenu: MutableLongState,
) : Function0<Unit> {
    override fun invoke() {
        messageMenu.longValue = 0L
        messageReport.select(msg.id)
    }
}
