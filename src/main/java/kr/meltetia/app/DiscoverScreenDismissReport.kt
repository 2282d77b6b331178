/*
 * Wraps the three report state holders in a no-argument function object, so each invocation
 * forwards them unchanged to dismissReport and can be passed anywhere a plain callback is
 * expected.
 */
package kr.meltetia.app

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder

/** Callback that dismisses the report using the screen's report state. */
internal class DiscoverScreenDismissReport(
    private val reportState: SaveableStateHolder,
    private val reportPeer: MutableLongState,
    private val reportRef: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        dismissReport(reportState, reportPeer, reportRef)
    }
}
