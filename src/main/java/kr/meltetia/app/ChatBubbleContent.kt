/*
 * Draws one chat bubble's text inside a box capped at 280 dp wide with 13/10 dp padding. Own
 * messages use white ink and others use socialInk. The current text style gets a Korean locale
 * list that both branches share. Short one-line text goes through BoxWithConstraints so that
 * ChatBubbleBox receives the available width, and all other text becomes a plain Text with
 * paragraph line breaking.
 */
package kr.meltetia.app

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.dp

/**
 * 메시지 거품 본문. 짧은 한 줄 본문은
 * BoxWithConstraints 로 감싸 그리고, 나머지는 문단 단위 줄바꿈의 Text 로 그린다.
 */
internal class ChatBubbleContent(private val mine: Boolean, private val msg: SocialMessage) {
    @Composable
    operator fun invoke() {
        val bubbleMod = Modifier.widthIn(max = 280.dp).padding(horizontal = 13.dp, vertical = 10.dp)
        val ink = if (mine) Color.White else socialInk
        val textStyle = LocalTextStyle.current.copy(localeList = LocaleList("ko"))
        // 80자 이하이고 공백이 있으며 줄바꿈이 없는 본문만 BoxWithConstraints 로 분기한다.
        val wordBreak = msg.text.length <= 80 && msg.text.contains(' ') && !msg.text.contains('\n')
        // For example, "안녕 하세요" (6 chars, one space, no newline) takes this branch, while an
        // 81-char text, a text without a space, or one with a newline falls to Text.
        if (wordBreak) {
            BoxWithConstraints(bubbleMod) {
                // Because padding sits inside bubbleMod, maxWidth is the pixel width left after
                // padding, at most 280 − 26 = 254 dp.
                ChatBubbleBox(msg, wordWrapWidth(constraints.maxWidth), textStyle, ink)
            }
        } else {
            // 그 외 본문은 문단 단위 줄바꿈으로 그린다.
            Text(text = msg.text, modifier = bubbleMod, color = ink, style = textStyle.copy(lineBreak = LineBreak.Paragraph))
        }
    }
}
