/*
 * Turns text into a version with explicit newlines so that, at the given pixel width, lines break
 * only at spaces rather than inside words. It measures the text, walks each line start, and where
 * a break splits a word it turns the last space before it on that line into a newline and measures
 * again. The result is remembered per text, style, width and measurer; zero width or text without
 * ' ' comes back unchanged.
 */
package kr.meltetia.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints

@Composable
fun rememberWordWrappedText(text: String, style: TextStyle, widthPx: Int): String {
    val measurer = rememberTextMeasurer()
    return remember(text, style, widthPx, measurer) {
        var displayText = text
        // Only the ASCII space is treated as a break point.
        if (widthPx > 0 && text.any { it == ' ' }) {
            val constraints = Constraints(maxWidth = widthPx)
            var layout = measurer.measure(text, style, constraints = constraints)
            var line = 1
            // Where a line break falls inside a word, break at the preceding space instead.
            while (line < layout.lineCount) {
                val lineStart = layout.getLineStart(line)
                val previousStart = layout.getLineStart(line - 1)
                // Example: "hello world" laid out as "hello wor|ld" gives lineStart 9 between 'r'
                // and 'l'; the space at 5 is after previousStart 0, so it becomes '\n'.
                if (lineStart in 1 until displayText.length &&
                    !displayText[lineStart - 1].isWhitespace() &&
                    !displayText[lineStart].isWhitespace()
                ) {
                    val space = displayText.lastIndexOf(' ', startIndex = lineStart - 1)
                    // If the word fills its whole line there is no earlier space on it, so that
                    // break is kept as is.
                    if (space > previousStart) {
                        displayText = displayText.replaceRange(space, space + 1, "\n")
                        // Re-measured because the newline moves every later line start; the length
                        // stays the same since one character replaces another.
                        layout = measurer.measure(displayText, style, constraints = constraints)
                    }
                }
                line++
            }
        }
        displayText
    }
}
