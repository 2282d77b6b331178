/*
 * Wraps cancelRemoval as a reusable function object, passing the removal target, shared suffix and
 * input states on each call.
 */
package kr.meltetia.app

import androidx.compose.runtime.MutableState

private class CancelRemovalAction(
    private val removing: MutableState<BlockedNumber?>,
    private val sharedSuffix: MutableState<String?>,
    private val removalInput: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        cancelRemoval(removing, sharedSuffix, removalInput)
    }
}
