/*
 * Closes the card's report dialog and forgets the saved state of its form.
 */
package kr.meltetia.app

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder

internal fun dismissReport(reportState: SaveableStateHolder, reportPeer: MutableLongState, reportRef: MutableState<String>) {
    reportState.removeState(reportPeer.longValue)
    reportPeer.longValue = 0L
    reportRef.value = ""
}
