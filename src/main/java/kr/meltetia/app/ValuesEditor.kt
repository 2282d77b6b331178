/*
 * Runs the values step of a profile draft as a small state machine kept in saveable state. `index`
 * walks through the questions. `reviewing` and `editing` choose between the answer list and a
 * single question reopened from that list. Moving past the last entry of `profileValues` hands off
 * to `ImportantTopicsEditor`. Answers and the flexible key set are read from `draft.form` and
 * written back through `draft.set`, so each choice stores a replacement value instead of changing
 * the stored one.
 */
package kr.meltetia.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONObject

// The values step: one question per screen, a review list of the given answers,
// and the important-topics editor once every value has been answered.
@Composable
fun ValuesEditor(draft: ProfileDraft, scroll: ScrollState, done: () -> Unit) {
    val p = draft.form
    val answers = p.optJSONObject("values") ?: JSONObject()
    // When every value already has an answer this is -1, so `index` starts at `profileValues.size`
    // and the topics editor shows at once.
    val firstBlank = profileValues.indexOfFirst { v -> !answers.has(v.key) }
    var index by rememberSaveable { mutableIntStateOf(if (firstBlank >= 0) firstBlank else profileValues.size) }
    var reviewing by rememberSaveable { mutableStateOf(false) }
    // -1 means no single question is open from the review list.
    var editing by rememberSaveable { mutableIntStateOf(-1) }
    var reviewOffset by rememberSaveable { mutableIntStateOf(0) }
    // Back is handled only while reviewing: it first closes an open question, and a second press
    // leaves the list for the topics editor.
    BackHandler(reviewing) {
        if (editing >= 0) editing = -1 else {
            reviewing = false
            index = profileValues.size
        }
    }
    // Wait one frame for the new content to lay out, then restore the review list position or go to the top.
    LaunchedEffect(index, reviewing, editing) {
        withFrameNanos { }
        scroll.scrollTo(if (reviewing && editing < 0) reviewOffset else 0)
    }

    val flex = p.pStrings("flexible")
    if (reviewing && editing < 0) {
        ValueAnswersReview(p, {
            // The list position is saved before a question opens, so the scroll effect can return
            // to it when `editing` goes back to -1.
            reviewOffset = scroll.value
            editing = it
        }, {
            reviewing = false
            index = profileValues.size
        })
        return
    }
    if (!reviewing && index == profileValues.size) {
        ImportantTopicsEditor(draft, done)
        TextButton({
            reviewOffset = 0
            editing = -1
            reviewing = true
        }) { Text("이전 단계에서 핵심 가치 다시 확인하기 ↗") }
        return
    }
    val currentIndex = if (reviewing) editing else index
    val v = profileValues[currentIndex]
    // The counter and progress bar assume six questions; for example, `currentIndex` 2 shows "3 /
    // 6" and a progress of 0.5.
    Text("가치관   ${currentIndex + 1} / 6", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
    LinearProgressIndicator({ (currentIndex + 1) / 6f }, Modifier.fillMaxWidth())
    ProfileTitle(v.question, "내 답 한 가지를 골라 주세요. 서로 달라도 괜찮은지는 선택할 수 있어요.")
    // The values object is rebuilt from its string form before `put`, so the object held in the
    // form is not changed in place.
    Column(Modifier.fillMaxWidth().selectableGroup()) { v.options.forEachIndexed { i, label -> ProfileChoice(label, answers.optInt(v.key, -1) == i, { draft.set("values", JSONObject((draft.form.optJSONObject("values") ?: JSONObject()).toString()).put(v.key, i)) }) } }
    val flexible = v.key in flex
    ProfileToggle("상대의 답이 달라도 괜찮아요", flexible) {
        val cur = draft.form.pStrings("flexible")
        // The set is toggled only when the requested state differs from the current membership, so
        // a repeated callback carrying the same value does not flip it back.
        if (it != v.key in cur) draft.set("flexible", cur.toggle(v.key))
    }
    if (reviewing) ProfileButton("답변 목록으로") { editing = -1 }
    else {
        // The button is enabled only once the current question has an answer; at index 5, the last
        // of six, the label changes to the topics step.
        ProfileButton(if (index == 5) "중요한 주제 고르기" else "다음 질문", answers.has(v.key), { index = currentIndex + 1 })
        if (index > 0) TextButton({ index -= 1 }) { Text("← 이전 질문") }
    }
}
