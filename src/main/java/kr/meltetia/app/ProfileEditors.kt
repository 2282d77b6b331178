/*
 * Compose helpers for profile editing: a collapsible region picker that shows chips from
 * betaRegions once opened, a fixed list of quiz answer labels, and a string trimmer.
 */
package kr.meltetia.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * There are five answer labels, kept in a fixed order.
 */
internal val quizChoices = listOf(
    "전혀 그렇지 않아요",
    "그렇지 않은 편이에요",
    "반반이에요",
    "그런 편이에요",
    "매우 그래요"
)

@Composable
internal fun RegionSelector(title: String, selected: List<String>, choose: (String) -> Unit) {
    // remember keeps the open or closed state across recompositions, and each click flips it.
    var expanded by remember { mutableStateOf(false) }
    TextButton(onClick = { expanded = !expanded }) {
        Text(if (selected.isEmpty()) "$title 선택하기" else "$title (${selected.joinToString(", ")})")
    }
    // Each region string serves as both the chip's value and its label.
    if (expanded) ProfileChips(betaRegions.map { it to it }, selected, choose)
}

// Cuts the string to at most `limit` code points without splitting surrogate pairs.
internal fun String.limitCodePoints(limit: Int) =
    if (codePointCount(0, length) <= limit) this else substring(0, offsetByCodePoints(0, limit))
