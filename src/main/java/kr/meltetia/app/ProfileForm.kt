// Shared form pieces of the profile and preference editors: titles, labels, buttons, fields, chips, choices and the conflict panel.
package kr.meltetia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun ProfileTitle(title: String, subtitle: String? = null) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, color = socialInk, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        if (subtitle != null) Text(subtitle, color = socialMuted, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun ProfileLabel(text: String) {
    Text(text, color = socialInk, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
}

@Composable
fun ProfileButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(onClick, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = enabled) { Text(text) }
}

@Composable
fun ProfileField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    multiline: Boolean = false,
    enabled: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    OutlinedTextField(
        value,
        onChange,
        Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        singleLine = !multiline,
        minLines = if (multiline) 3 else 1,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

// Options are (value, label) pairs; a chip is selected when its value is in selected.
@Composable
fun ProfileChips(options: List<Pair<String, String>>, selected: List<String>, choose: (String) -> Unit) {
    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (value, label) ->
            FilterChip(value in selected, { choose(value) }, label = { Text(label) })
        }
    }
}

@Composable
fun ProfileChoice(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().selectable(selected, role = Role.RadioButton, onClick = onClick)
            .heightIn(min = 48.dp).padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected, null)
        Text(label, style = MaterialTheme.typography.bodyLarge)
    }
}

// Lists the fields under review (only those in keys when given) and lets the user keep either the server or the local value.
@Composable
fun ProfileConflictPanel(draft: ProfileDraft, keys: Set<String>? = null, onResolved: () -> Unit = {}) {
    val shown = draft.reviewKeys.filter { keys == null || it in keys }
    if (shown.isEmpty()) return
    val scope = rememberCoroutineScope()
    var working by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = socialLilac) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            ProfileLabel("다른 곳에서 바뀐 내용이 있어요")
            Text("항목마다 남길 내용을 골라 주세요.", color = socialMuted, style = MaterialTheme.typography.bodySmall)
            shown.forEach { key ->
                val (server, local) = draft.reviewValues(key)
                Text(profileFieldName(key), color = socialInk, fontWeight = FontWeight.SemiBold)
                Text("저장된 내용: $server", style = MaterialTheme.typography.bodyMedium)
                Text("이 기기의 내용: $local", style = MaterialTheme.typography.bodyMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(false to "저장된 내용 유지", true to "이 기기 내용 저장").forEach { (useLocal, label) ->
                        OutlinedButton({
                            working = true
                            error = ""
                            scope.launch {
                                try {
                                    draft.resolveField(key, useLocal)
                                    onResolved()
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    error = e.localizedMessage ?: "저장하지 못했어요."
                                } finally {
                                    working = false
                                }
                            }
                        }, enabled = !working) { Text(label) }
                    }
                }
            }
            if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
        }
    }
}
