/*
 * Renders a question about how to spend Sundays. It has a dark header with the question, a
 * radio-style list of two answers, a preview card quoting the chosen answer, and a button that
 * shares only the question text. The caller holds the answer: FirstQuestion reads `answer` and
 * reports taps through `choose`, and the card appears once a non-empty answer comes back. A local
 * tap counter drives a launched effect that scrolls the card into view after each selection. The
 * pieces are emitted as siblings, so the caller's layout stacks them.
 */
package kr.meltetia.app

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val loginPattern = Regex("[A-Za-z0-9][A-Za-z0-9.@_+-]{2,99}")
/**
 * The full question is the one source for the heading's accessibility text and for the shared
 * text. The three parts below rebuild it for display, with a line break in place of the space
 * after the comma.
 */
private const val sundayQuestion = "같은 동네에 살아도, 일요일은 각자 보내고 싶나요?"
private const val sundayOpening = "같은 동네에 살아도,"
private const val sundayPreference = "일요일은 각자"
private const val sundayEnding = "보내고 싶나요?"
/**
 * Each pair is (label shown on the row, phrase stored as the answer). The stored phrase is what
 * choose receives, what answer is compared against, and what the preview card quotes.
 */
private val sundayAnswers = listOf(
  "함께 쉬기" to "같이 쉬는 일요일이 좋아요",
  "각자 쉬기" to "하루쯤은 각자 쉬고 싶어요"
)

/**
 * An empty answer means nothing is chosen, so no row is marked and no preview card is drawn.
 */
@Composable
internal fun FirstQuestion(answer: String, choose: (String) -> Unit) {
  val context = LocalContext.current
  val answerBringIntoViewRequester = remember { BringIntoViewRequester() }
  // Counts taps rather than holding the answer, so tapping the row that is already chosen still
  // changes the effect key and scrolls again. It starts at 0, so nothing scrolls on first
  // composition.
  var answerSelections by remember { mutableIntStateOf(0) }
  LaunchedEffect(answerSelections) {
    if (answerSelections > 0) {
      // Wait one frame so the answer card is laid out before scrolling to it.
      withFrameNanos {}
      answerBringIntoViewRequester.bringIntoView()
    }
  }

  Column(
    Modifier
      .fillMaxWidth()
      .background(socialInk)
      .padding(start = 24.dp, top = 22.dp, end = 24.dp, bottom = 26.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    Text(
      text = "연애 가치관  /  혼자 보내는 시간",
      color = Color(0xFFFFA8B8),
      fontSize = 13.sp,
      lineHeight = 19.sp,
      fontWeight = FontWeight.Bold
    )
    Spacer(Modifier.height(14.dp))
    // clearAndSetSemantics drops the child Text's own semantics and exposes the whole question as
    // one heading. Screen readers hear sundayQuestion as one sentence rather than the two
    // displayed lines.
    BoxWithConstraints(
      Modifier
        .fillMaxWidth()
        .clearAndSetSemantics {
          heading()
          text = AnnotatedString(
            sundayQuestion
          )
        }
    ) {
      Text(
        text = sundayOpening + "\n" + sundayPreference + " " + sundayEnding,
        color = socialMuted,
        fontSize = 18.sp,
        lineHeight = 26.sp,
        fontWeight = FontWeight.SemiBold
      )
    }
    Spacer(Modifier.height(12.dp))
    Text(
      "답을 골라 내 카드를 미리 보세요.",
      color = Color(0xFFD6D6DA),
      style = MaterialTheme.typography.bodyMedium
    )
  }
  // selectableGroup marks the rows below as one radio group for accessibility, so each selectable
  // row is announced as an option within it.
  Column(
    Modifier
      .fillMaxWidth()
      .padding(horizontal = 24.dp)
      .selectableGroup(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    for ((visibleAnswer, storedAnswer) in sundayAnswers) {
      val isSelected = answer == storedAnswer
      // A tap reports the stored phrase to the caller and bumps the tap counter. The row's content
      // description is the stored phrase rather than the shorter visible label, and each row is at
      // least 60dp tall.
      Row(
        Modifier
          .fillMaxWidth()
          .selectable(
            selected = isSelected,
            role = Role.RadioButton,
            onClick = {
              choose(storedAnswer)
              answerSelections += 1
            }
          )
          .semantics { contentDescription = storedAnswer }
          .heightIn(min = 60.dp)
          .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
      ) {
        Text(
          text = visibleAnswer,
          modifier = Modifier.weight(1f),
          color = socialInk,
          fontSize = 17.sp,
          lineHeight = 23.sp,
          fontWeight = FontWeight.SemiBold
        )
        // Operator precedence makes .border apply only to the else branch. A selected marker is a
        // filled plum circle; an unselected one is a 1.5dp outline ring.
        val markerModifier =
          if (isSelected) Modifier.background(socialPlum, CircleShape) else Modifier
            .border(1.5.dp, MaterialTheme.colorScheme.outline, CircleShape)
        Box(
          Modifier
            .size(23.dp)
            .then(markerModifier),
          contentAlignment = Alignment.Center
        ) {
          // The check has no description because the row's selected state already conveys the
          // choice.
          if (isSelected) Icon(
            GyeolIcons.Check,
            contentDescription = null,
            Modifier.size(16.dp),
            Color.White
          )
        }
      }
      // A divider follows every row, the last one included.
      HorizontalDivider(color = socialLine)
    }
  }
  // The card carries the bring-into-view requester the launched effect scrolls to. Its polite live
  // region makes screen readers announce the new text when the answer changes. The outer padding
  // sits outside the lilac background and the inner padding inside it, which insets the card.
  if (answer.isNotEmpty()) {
    Column(
      Modifier
        .fillMaxWidth()
        .padding(horizontal = 24.dp, vertical = 12.dp)
        .bringIntoViewRequester(answerBringIntoViewRequester)
        .semantics { liveRegion = LiveRegionMode.Polite }
        .background(socialLilac, RoundedCornerShape(8.dp))
        .padding(horizontal = 16.dp, vertical = 12.dp),
      verticalArrangement = Arrangement.spacedBy(4.dp),
      horizontalAlignment = Alignment.Start
    ) {
      Text(
        "체험 카드에 담긴 내 답",
        color = socialMuted,
        style = MaterialTheme.typography.labelMedium
      )
      // With answer "같이 쉬는 일요일이 좋아요" this shows that phrase inside curly quotes, with a period
      // before the closing quote.
      Text(
        "“${answer}.”",
        color = socialInk,
        fontSize = 18.sp,
        lineHeight = 25.sp,
        fontWeight = FontWeight.Bold
      )
      Text(
        "서로의 답변에 호감을 보내면 대화가 열려요.",
        color = socialMuted,
        style = MaterialTheme.typography.bodySmall
      )
    }
  }
  // Shares only sundayQuestion as plain text, never the chosen answer, through a system chooser
  // titled like the button. It uses the context read from LocalContext during composition.
  TextButton(
    onClick = {
      val shareIntent = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(
          Intent.EXTRA_TEXT,
          sundayQuestion
        )
      context.startActivity(Intent.createChooser(shareIntent, "질문만 공유"))
    },
    Modifier.padding(start = 16.dp)
  ) { Text("질문만 공유") }
}
