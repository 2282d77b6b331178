/*
 * Renders a 20-item questionnaire editor in three modes chosen from saved state: answering one
 * question at a time, a list of answered items to review, and a results screen at index 20 with
 * mean scores and trait-word chips. Answers are staged through the draft under traits as
 * values 1 to 5 and are re-read through traitResponses on every composition. An editing value of
 * -1 means no single answer is open.
 */
package kr.meltetia.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale
import org.json.JSONArray

@Composable
fun QuizEditor(draft: ProfileDraft, scroll: ScrollState, done: () -> Unit) {
    val responses = traitResponses(draft.form)
    val start = nextQuizQuestion(responses)
    // The saved index takes start only on first composition, while start itself is recomputed from
    // the current answers each time.
    val indexState = rememberSaveable { mutableIntStateOf(start) }
    var index by indexState
    val reviewingState = rememberSaveable { mutableStateOf(false) }
    var reviewing by reviewingState
    val editingState = rememberSaveable { mutableIntStateOf(-1) }
    var editing by editingState
    var reviewOffset by rememberSaveable { mutableIntStateOf(0) }
    fun openReview() {
        reviewOffset = 0
        editing = -1
        reviewing = true
    }
    fun resume() {
        reviewing = false
        editing = -1
        index = start
    }
    // Back is intercepted only while reviewing: from an open edit it returns to the list, and from
    // the list it resumes answering.
    BackHandler(reviewing) {
        if (editing >= 0) editing = -1 else resume()
    }
    // 화면이 바뀌면 한 프레임 뒤 스크롤 위치를 맞춘다. 응답 목록으로 돌아올 때는 저장해 둔 위치로 간다.
    LaunchedEffect(index, reviewing, editing) {
        // scrollTo clamps to the current maximum, so waiting one frame lets the new screen be laid
        // out first and a large saved offset is not cut to the old content's height.
        withFrameNanos { }
        scroll.scrollTo(if (reviewing && editing == -1) reviewOffset else 0)
    }

    if (reviewing && editing == -1) {
        // Only values 1 to 5 count as answers; any other value marks an unanswered item, which the
        // list below skips.
        val answered = responses.count { it in 1..5 }
        ProfileTitle(
            "내 성격검사 응답",
            "응답한 ${answered}개 문항 중 바꾸고 싶은 항목을 선택해 주세요.",
        )
        val canResume = start == 20
        OutlinedButton({ resume() }, Modifier.fillMaxWidth()) {
            Text(
                if (canResume) "검사 결과로 돌아가기"
                else "${start + 1}번부터 이어서 답하기"
            )
        }
        responses.forEachIndexed { i, response ->
            if (response in 1..5) {
                // The scroll position is saved before an item opens so the effect above can
                // restore it when editing returns to -1.
                Surface(
                    onClick = {
                        reviewOffset = scroll.value
                        editing = i
                    },
                    shape = MaterialTheme.shapes.medium,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                ) {
                    Column(
                        Modifier.fillMaxWidth().padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        Text("${i + 1}. ${ipipKorean[i]}", fontWeight = FontWeight.SemiBold)
                        // Answer values are 1-based, so value 3 shows quizChoices[2].
                        Text(quizChoices[response - 1], color = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        }
        return
    }

    if (!reviewing && index == 20) {
        // 답하지 않은 문항이 있으면 평균을 낼 수 없다.
        val means = ipipMeans(responses)
        if (means == null) {
            ProfileTitle("아직 답하지 않은 문항이 있어요")
            ProfileButton("이어서 답하기") {
                // indexOfFirst gives -1 when no item is out of range, and the coercion turns that
                // into 0.
                val missing = responses.indexOfFirst { it !in 1..5 }
                index = missing.coerceAtLeast(0)
            }
            return
        }
        ProfileTitle(
            "내 성향을 돌아보면",
            "다섯 성향의 평균 응답이에요. 점수는 나만 볼 수 있어요."
        )
        OutlinedButton(
            onClick = { openReview() },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("응답 다시 보기·수정") }
        dimensionNames.forEachIndexed { i, name ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(name)
                // A mean of 3.64 is shown as 3.6 / 5 and fills 3.64 / 5 = 0.728 of the bar below.
                Text(String.format(Locale.KOREA, "%.1f / 5", means[i]), fontWeight = FontWeight.SemiBold)
            }
            LinearProgressIndicator(
                progress = { means[i].toFloat() / 5f },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        ProfileLabel("프로필에 담고 싶은 표현 (선택)")
        Text(
            "내가 고른 표현만 상대에게 보입니다.",
            style = MaterialTheme.typography.bodySmall
        )
        val labels = draft.form.pStrings("trait_labels")
        // Both words of every traitWords pair become chips, and each word serves as both the key
        // and the label.
        val options = traitWords.flatMap { listOf(it.first, it.second) }.map { it to it }
        ProfileChips(options, labels) { word -> toggleTraitLabel(draft, labels, word) }
        ProfileLabel("상대에게 끌리는 성향 (선택)")
        val wanted = draft.form.pStrings("preferred_traits")
        ProfileChips(options, wanted) { word -> togglePreferredTrait(draft, wanted, word) }
        ProfileButton("저장하고 돌아가기", onClick = done)
        return
    }

    // When reviewing reaches this point, editing holds an item index, because the editing == -1
    // case returned above.
    val question = if (reviewing) editing else index
    val ordinal = question + 1
    // 첫 문항에 아직 답하지 않았으면 안내 문구를 보여 준다.
    val fresh = !reviewing && question == 0 && responses[0] !in 1..5
    Column(
        Modifier.fillMaxWidth().semantics(mergeDescendants = true) {
            // The header is merged into one node marked as a polite live region, so screen readers
            // announce the new number and question text.
            liveRegion = LiveRegionMode.Polite
        },
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(
            if (reviewing) "${ordinal}번 응답 수정" else "성격검사   $ordinal / 20",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
        )
        ProfileTitle(
            ipipKorean[question],
            if (fresh) null else "평소의 나와 얼마나 가까운가요?"
        )
    }
    if (fresh) {
        Text(
            "평소의 나와 가까운 답을 누르면 다음 문항으로 넘어가요.\n" +
                "검사 답과 점수는 비공개예요. 성향 표현은 마지막에 내가 고른 것만 소개 카드에 보여요.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    if (!reviewing)
        // Progress counts the question being shown, so question 5 fills 5 / 20 = 0.25.
        LinearProgressIndicator({ ordinal / 20f }, Modifier.fillMaxWidth())
    // 선택지를 하나의 선택 그룹으로 묶는다.
    Column(
        Modifier.fillMaxWidth().selectableGroup(),
        verticalArrangement = Arrangement.Top,
    ) {
        quizChoices.forEachIndexed { i, label ->
            ProfileChoice(label, responses[question] == i + 1) {
                // 선택한 문항의 답만 바꾸고 나머지 답은 그대로 둔다. The answers go through the draft
                // under "traits", then an edit returns to the review list and the quiz moves to the
                // first unanswered item.
                answerQuestion(question, responses, i, draft, reviewingState, editingState, indexState)
            }
        }
    }
    if (reviewing) {
        TextButton({ editing = -1 }) { Text("수정 취소") }
    } else if (responses.any { it in 1..5 }) {
        // The previous and review controls appear only after at least one answer exists, and
        // previous is hidden on the first question so that index stays at 0 or above.
        if (index > 0) TextButton({ index = index - 1 }) { Text("이전") }
        TextButton({ openReview() }) { Text("응답 내역 보기") }
    }
    // This line appears only on question screens, because the review and results branches return
    // before it.
    Text(
        "Mini-IPIP (Donnellan 외, 2006) 한국어 베타 번역",
        style = MaterialTheme.typography.labelSmall
    )
}
