/*
 * Renders the picker for exactly two important topics of a profile draft and writes the choice to
 * the draft's "important" form field. While fewer than two are chosen, a row tap changes the
 * selection directly. Once two are chosen, or whenever the profile is published, a tap opens a
 * replacement dialog that swaps one key for another. The swap keeps the count at two. Saved state
 * holds the pending key, a sorted signature of the selection when the dialog opened, and a status
 * message. Every write first re-reads the form and compares it to that signature, so a selection
 * changed elsewhere is reported instead of overwritten.
 */
package kr.meltetia.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ImportantTopicsEditor(draft: ProfileDraft, done: () -> Unit) {
    // Read once per composition. Click handlers re-read the form because this list can be stale by
    // the time they run.
    val selected = pStrings(draft.form, "important")
    val published = draft.me.optBoolean("published")
    // Key of the topic whose tap opened the replacement dialog. A non-null value means the dialog
    // is shown.
    var pendingReplacement by rememberSaveable { mutableStateOf<String?>(null) }
    var baselineSelection by rememberSaveable { mutableStateOf("") }
    var selectionChangeMessage by rememberSaveable { mutableStateOf("") }
    // Order-independent fingerprint: ["b","a"] and ["a","b"] both give "a,b". It detects whether
    // the selection changed while the dialog was open.
    val selectionSignature = selected.sorted().joinToString(",")
    ProfileTitle(
        "어떤 답이 가장 중요한가요?",
        when {
            // A published card with an incomplete selection gets its own hint, and this case is
            // checked before the two-topic case.
            published && selected.size < 2 -> "카드는 기존 두 주제로 공개 중이에요. 이 기기에서 두 주제를 완성하면 반영할 수 있어요."
            selected.size == 2 -> "중요한 두 주제를 골랐어요. 다른 주제를 누르면 교체할 수 있어요."
            else -> "소개를 시작하려면 중요한 주제 두 가지를 골라 주세요. 추천에서 두 주제를 우선 비교해요."
        },
    )
    // Only a published profile with fewer than two topics is offered the way back to its published
    // selection, through discardUnfinishedTopics.
    if (published && selected.size < 2) {
        TextButton(
            draft::discardUnfinishedTopics,
            content = { Text("기존 공개 선택 유지") },
        )
    }
    if (selectionChangeMessage.isNotBlank()) {
        // The polite live region lets screen readers announce each new status without
        // interrupting.
        Text(
            selectionChangeMessage,
            color = socialPlum,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
    }
    for (value in profileValues) {
        val isSelected = value.key in selected
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = if (isSelected) socialLilac else MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, if (isSelected) socialPlum else socialLine),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = isSelected,
                        role = Role.Checkbox,
                        onValueChange = {
                            val current = pStrings(draft.form, "important")
                            val currentlySelected = current.contains(value.key)
                            if (current.toSet() != selected.toSet()) {
                                // Branch order matters. A stale selection is reported first. Next,
                                // two chosen topics, or any tap while published, open the dialog.
                                // Then a published tap on a chosen topic is refused, so a
                                // published card is never reduced below two here. Only what
                                // remains reaches toggle.
                                selectionChangeMessage = "두 주제가 바뀌었어요. 확인하고 다시 골라 주세요."
                            } else if (current.size == 2 && (!currentlySelected || published)) {
                                // 공개 중이면 이미 고른 주제를 눌러도 해제 대신 교체 창을 연다.
                                baselineSelection = selectionSignature
                                // This composition's signature matches the fresh read because the
                                // set check above passed, so it is a valid baseline.
                                pendingReplacement = value.key
                                selectionChangeMessage = ""
                            } else if (currentlySelected && published) {
                                selectionChangeMessage = "공개 중인 주제를 바꾸려면 두 번째 주제를 골라 주세요."
                            } else {
                                selectionChangeMessage = ""
                                // The toggled list is built from the fresh read, not from
                                // selected. An unselected tap never arrives here with two topics
                                // chosen, because that case opens the dialog.
                                draft.set("important", toggle(current, value.key))
                            }
                        },
                    )
                    .heightIn(min = 52.dp)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // With onCheckedChange null, the whole row handles the tap and is read as one
                // checkbox.
                Checkbox(
                    checked = isSelected,
                    onCheckedChange = null,
                )
                Text(
                    value.title,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
    // Enabled only with exactly two topics, and the label shows progress, such as (1/2).
    ProfileButton("저장하고 돌아가기 (${selected.size}/2)", selected.size == 2, done)
    pendingReplacement?.let { pendingKey ->
        val pendingIsSelected = pendingKey in selected
        // 창을 연 뒤 선택이 바뀌면 창을 닫고 다시 고르도록 알린다.
        LaunchedEffect(selectionSignature, pendingKey) {
            // Keyed on the signature, this reruns when the draft changes while the dialog is open.
            // If the selection no longer matches the baseline, it closes the dialog.
            if (baselineSelection != selectionSignature) {
                pendingReplacement = null
                selectionChangeMessage = "두 주제가 바뀌었어요. 확인하고 다시 골라 주세요."
            }
        }
        // If the tapped topic is already chosen, the options are the unchosen topics to swap in.
        // Otherwise the options are the chosen topics to drop: with a and b chosen and c tapped,
        // they are a and b.
        val options = profileValues.filter { (it.key in selected) != pendingIsSelected }
        // The only button is cancel. Picking one of the options applies the swap.
        AlertDialog(
            onDismissRequest = { pendingReplacement = null },
            confirmButton = {
                TextButton(onClick = { pendingReplacement = null }, content = { Text("취소") })
            },
            title = {
                Text(
                    if (pendingIsSelected) {
                        "어떤 주제로 바꿀까요?"
                    } else {
                        "어떤 주제를 교체할까요?"
                    },
                )
            },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        if (pendingIsSelected) "‘${title(pendingKey)}’ 대신 중요하게 볼 새 주제를 골라 주세요."
                        else "새로 고른 주제는 ‘${title(pendingKey)}’예요. 대신 뺄 주제를 골라 주세요.",
                    )
                    options.forEach { option ->
                        OutlinedButton(
                            onClick = {
                                val latest = pStrings(draft.form, "important")
                                if (latest.size == 2 && latest.sorted().joinToString(",") == baselineSelection) {
                                    // The pending key and the picked option trade roles depending
                                    // on whether the tapped topic was already chosen.
                                    val removed = if (pendingIsSelected) pendingKey else option.key
                                    val added = if (pendingIsSelected) option.key else pendingKey
                                    // map keeps both the replaced key's position and the size of
                                    // two: removing a for c in [a,b] gives [c,b].
                                    draft.set("important", latest.map { if (it == removed) added else it })
                                    selectionChangeMessage = "‘${title(added)}’ 주제를 새로 골랐어요."
                                } else {
                                    // The draft changed since the dialog opened, so nothing is
                                    // written and the user is asked to choose again. The dialog
                                    // closes either way.
                                    selectionChangeMessage = "두 주제가 바뀌었어요. 확인하고 다시 골라 주세요."
                                }
                                pendingReplacement = null
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(option.title) }
                    }
                }
            },
        )
    }
}

/**
 * first throws NoSuchElementException for a key not in profileValues. Every caller passes keys
 * taken from that list.
 */
private fun title(key: String) = profileValues.first { it.key == key }.title
