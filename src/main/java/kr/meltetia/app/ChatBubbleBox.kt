/*
 * Draws a short chat bubble text word-wrapped at the width its BoxWithConstraints measured.
 */
package kr.meltetia.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints

// An unbounded width gives 0, which rememberWordWrappedText leaves unwrapped.
internal fun wordWrapWidth(maxWidth: Int): Int = if (maxWidth == Constraints.Infinity) 0 else maxWidth

@Composable
internal fun ChatBubbleBox(msg: SocialMessage, widthPx: Int, style: TextStyle, ink: Color) {
    Text(rememberWordWrappedText(msg.text, style, widthPx), color = ink, style = style)
}
