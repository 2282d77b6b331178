/*
 * Compose editors for profile settings. ProfileToggle shows a switch row and reports changes
 * through update. ProfileAgeField keeps the typed digits in its own saved state and copies only
 * valid ages into the ProfileDraft through draft.set.
 */
package kr.meltetia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Labelled switch row; the whole row toggles the value.
@Composable
fun ProfileToggle(title: String, selected: Boolean, enabled: Boolean = true, update: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(selected, enabled = enabled, role = Role.Switch, onValueChange = update).heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(title, Modifier.weight(1f).padding(end = 10.dp), fontSize = 15.sp)
        // onCheckedChange is null so the Switch does not take clicks itself; the row's toggleable
        // handles them, and each tap calls update only once.
        Switch(checked = selected, onCheckedChange = null, enabled = enabled)
    }
}

// Numeric age input; keeps the typed text and writes only ages from 19 to 110 back to the draft.
@Composable
internal fun ProfileAgeField(title: String, draft: ProfileDraft, key: String) {
    val stored = draft.form.optInt(key, 0)
    // A missing or zero stored age shows an empty field rather than "0".
    val initial = if (stored > 0) stored.toString() else ""
    // Keying on the profile id, the field key and initial resets the text when another profile
    // loads or the stored age changes.
    var display by rememberSaveable(draft.me.optString("id"), key, initial) { mutableStateOf(initial) }
    ProfileField(title, display, {
        if (it.length <= 3 && it.all(Char::isDigit)) {
            display = it
            // Typing "2" then "25" shows both, but only 25 reaches the draft.
            it.toIntOrNull()?.takeIf { age -> age in 19..110 }?.let { age -> draft.set(key, age) }
        }
    }, keyboardType = KeyboardType.Number)
    // The warning shows for text such as "5" or "120"; empty text shows no warning.
    if (display.isNotEmpty() && display.toIntOrNull() !in 19..110) Text("만 19~110세", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
}
