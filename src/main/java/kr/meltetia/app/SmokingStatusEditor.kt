/*
 * Renders the smoking-status radio group and holds two draft helpers. The group prepends an
 * empty-string "표시 안 함" option to smokingOptions and reports a tap through change(value), leaving
 * storage to the caller. Each helper reads the current list for its key from p with pStrings,
 * passes it and the value through toggle, and stores the result under the same key with set.
 */
package kr.meltetia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Radio group for the smoking status shown on the user's card.
 * An empty value means the status is not shown.
 */
@Composable
internal fun SmokingStatusEditor(current: String, published: Boolean, enabled: Boolean, change: (String) -> Unit) {
    ProfileLabel("카드에 표시할 내 흡연 상태")
    // The hint depends on published: once published, it says a saved choice updates the visible
    // card; otherwise, it says the choice appears after introductions begin.
    Text(
        if (published) "선택이 저장되면 상대가 보는 내 카드에 반영돼요." else "소개를 시작하면 선택한 흡연 상태가 상대에게 보여요.",
        color = socialMuted,
        style = MaterialTheme.typography.bodyMedium,
    )
    // selectableGroup marks the rows as one radio group for accessibility, and FlowRow wraps
    // options onto new lines when they don't fit.
    FlowRow(Modifier.fillMaxWidth().selectableGroup(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        (listOf("" to "표시 안 함") + smokingOptions).forEach { (value, label) ->
            val selected = current == value
            // The whole row is selectable with a 48dp minimum height, so tapping the label also
            // selects. If current matches no value, no row shows as selected.
            Row(
                Modifier
                    .selectable(selected, enabled, Role.RadioButton) { change(value) }
                    .heightIn(min = 48.dp)
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick is null because the enclosing row already handles the click, which
                // avoids a second click target.
                RadioButton(selected, null, enabled = enabled)
                Text(label, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
    // Warns that "표시 안 함" excludes the user from people who require non-smokers.
    Text(
        "‘표시 안 함’을 고르면 비흡연을 필수로 정한 사람에게는 소개되지 않아요.",
        color = socialMuted,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** Toggles a sought gender in the draft. */
private fun ProfileDraft.seekGenders(p: JSONObject?, value: String) =
    set("seek_genders", toggle(p.pStrings("seek_genders"), value))

/** Toggles a sought region in the draft. */
private fun ProfileDraft.seekRegions(p: JSONObject?, value: String) =
    set("seek_regions", toggle(p.pStrings("seek_regions"), value))
