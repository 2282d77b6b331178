/*
 * Renders a review list of the user's value-question answers from a JSON profile, with one
 * tappable row per entry of profileValues and a button below. Each row looks up the stored option
 * index under the item's key in the "values" object and shows the matching option text. The title
 * is tagged when the key appears in the "important" list, and a note is chosen by whether the key
 * is in the "flexible" list. Tapping a row passes its position in profileValues to edit, so the
 * caller must index that same list; the bottom button only calls priorities.
 */
package kr.meltetia.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun ValueAnswersReview(
    profile: JSONObject,
    edit: (Int) -> Unit,
    priorities: () -> Unit
) {
    // A missing "values" object falls back to an empty one, so every row then shows as unanswered
    // instead of throwing.
    val answers = profile.optJSONObject("values") ?: JSONObject()
    val flexible = profile.pStrings("flexible")

    val priorityKeys = profile.pStrings("important")

    ProfileTitle("내가 고른 가치관", "바꾸고 싶은 답을 눌러 주세요.")

    Surface(shape = RoundedCornerShape(18.dp), color = Color.White, border = BorderStroke(1.dp, socialLine)) {
        Column {
            profileValues.forEachIndexed { index, item ->
                // Unanswered questions resolve to a missing option (-1).
                val selectedIndex = answers.optInt(item.key, -1)
                // getOrNull also catches stored indices outside the option list: index 5 on a
                // four-option item yields null and is shown like an unanswered question.
                val selectedAnswer = item.options.getOrNull(selectedIndex)
                val editLabel = "${item.title} 수정"
    
                // The whole row is the click target, and edit gets the list position rather than
                // the item key.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.Button, onClickLabel = editLabel) { edit(index) }
                        .padding(horizontal = 14.dp, vertical = 13.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        val titleStr = if (priorityKeys.contains(item.key)) {
                            "${item.title} (중요한 주제)"
                        } else {
                            item.title
                        }
                        Text(
                            titleStr,
                            style = MaterialTheme.typography.labelLarge,
                            color = socialPlum,
                            fontWeight = FontWeight.Bold
                        )
                        Text(selectedAnswer ?: "아직 답하지 않았어요", color = socialInk, style = MaterialTheme.typography.bodyLarge)
                        // The match note is shown only for answered items; unanswered rows show
                        // just the placeholder line.
                        if (selectedAnswer != null) {
                            Text(
                                if (flexible.contains(item.key)) "상대의 답이 달라도 괜찮아요" else "비슷한 답을 선호해요",
                                color = socialMuted,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    // The icon has a null content description because the row's click label
                    // already tells accessibility services what the row does.
                    Icon(GyeolIcons.ChevronRight, null, tint = socialMuted)
                }
                // Dividers go only between rows, so n items get n − 1 dividers and none follows
                // the last row.
                if (index < profileValues.lastIndex) {
                    HorizontalDivider(Modifier.padding(horizontal = 14.dp), color = socialLine)
                }
            }
        }
    }

    ProfileButton("중요한 두 주제 보기", true, priorities)
}
