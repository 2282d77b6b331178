/*
 * Builds parts of a dialog for adding and removing blocked phone numbers, all driven by
 * MutableState holders that the caller owns and passes in. The input column writes the typed
 * number into input, and the register button hands that state to change with no removal target.
 * The unblock button instead passes the current removing entry and sharedSuffix. The working flag
 * disables every control while it is set and switches the button labels.
 */
package kr.meltetia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun accountInputColumn(working: MutableState<Boolean>, value: String, input: MutableState<String?>, dialogError: MutableState<String>) =
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        // Every accepted edit also blanks dialogError, so an earlier error disappears as soon as
        // the user types again.
        OutlinedTextField(
            value = value,
            // Input longer than 48 characters is ignored
            onValueChange = { if (it.length <= 48) { setInput(input, it); setDialogError(dialogError, "") } },
            enabled = !isWorking(working),
            modifier = Modifier.fillMaxWidth(),
            label = { Text("차단할 번호") },
            placeholder = { Text("전화번호") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true,
        )
        Text("등록하면 목록에 끝 네 자리만 보여요.", style = MaterialTheme.typography.bodyMedium)
        // The error line exists only while dialogError is non-blank, and the polite live region
        // lets screen readers announce it without interrupting.
        if (dialogErrorOf(dialogError).isNotBlank()) Text(dialogErrorOf(dialogError), color = MaterialTheme.colorScheme.error, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
    }

@Composable
internal fun registerButton(scope: CoroutineScope, api: Api, removalRequest: String, working: MutableState<Boolean>, list: MutableState<ContactList?>, removalInput: MutableState<String>, input: MutableState<String?>, dialogError: MutableState<String>, notice: MutableState<String>, value: String, removing: MutableState<BlockedNumber?>, sharedSuffix: MutableState<String?>) =
    TextButton(
        onClick = { change(scope, list, working, removalInput, input, dialogError, api, removalRequest, notice, removing, sharedSuffix, null) },
        enabled = !isWorking(working) && value.isNotBlank(),
    ) { Text(if (isWorking(working)) "등록 중…" else "번호 등록") }

/**
 * When multiple is true, the button stays disabled until removalInput holds text. target and
 * suffix are read inside onClick, so they reflect the state at click time rather than at
 * composition.
 */
@Composable
internal fun unblockButton(scope: CoroutineScope, api: Api, removalRequest: String, working: MutableState<Boolean>, removalInput: MutableState<String>, removing: MutableState<BlockedNumber?>, sharedSuffix: MutableState<String?>, list: MutableState<ContactList?>, multiple: Boolean, input: MutableState<String?>, dialogError: MutableState<String>, notice: MutableState<String>) =
    TextButton(
        onClick = {
            val target = removingOf(removing)
            val suffix = sharedSuffixOf(sharedSuffix)
            change(scope, list, working, removalInput, input, dialogError, api, removalRequest, notice, removing, sharedSuffix, target, suffix)
        },
        enabled = !isWorking(working) && (!multiple || removalInput.value.isNotBlank()),
    ) { Text(if (isWorking(working)) "해제 중…" else "차단 해제") }

/**
 * Records either a single entry or a suffix, never both. With unique non-null, removing holds it
 * and sharedSuffix becomes null. With unique null, for example when two entries end in the same
 * digits, sharedSuffix keeps that suffix and removing becomes null. The typed removal text and any
 * error are cleared in both cases.
 */
private fun resetRemovalState(unique: BlockedNumber?, suffix: String, removing: MutableState<BlockedNumber?>, sharedSuffix: MutableState<String?>, removalInput: MutableState<String>, dialogError: MutableState<String>) {
    setRemoving(removing, unique)
    setSharedSuffix(sharedSuffix, if (unique == null) suffix else null)
    setRemovalInput(removalInput, "")
    setDialogError(dialogError, "")
}

/**
 * Clears the same three holders as resetRemovalState but leaves dialogError as it is.
 */
internal fun cancelRemoval(removing: MutableState<BlockedNumber?>, sharedSuffix: MutableState<String?>, removalInput: MutableState<String>) {
    setRemoving(removing, null)
    setSharedSuffix(sharedSuffix, null)
    setRemovalInput(removalInput, "")
}
