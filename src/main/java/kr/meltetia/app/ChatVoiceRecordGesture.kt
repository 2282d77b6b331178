/*
 * Runs the hold-to-record gesture: a press released before the long-press timeout counts as a tap,
 * while a longer hold records as the same finger swipes left to clear, swipes up to lock, or lifts
 * to finish.
 */
package kr.meltetia.app

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import kotlin.reflect.KFunction1

internal suspend fun AwaitPointerEventScope.chatVoiceRecordGesture(
    state: VoiceComposer,
    start: State<KFunction1<Boolean, Boolean>>,
) {
    val down = awaitFirstDown()
    down.consume()
    // Non-null only if the press ended before the timeout; the pair's second value is null when
    // the gesture was cancelled rather than released.
    val endedBeforeTimeout = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
        true to waitForUpOrCancellation()
    }
    if (endedBeforeTimeout != null) {
        endedBeforeTimeout.second?.let {
            it.consume()
            start.value(false)
        }
        return
    }
    // Timeout reached: start(true) begins held recording, and a false result abandons the gesture.
    if (!start.value(true)) return
    var pressed = true
    try {
        while (pressed) {
            val event = awaitPointerEvent()
            val pointer = event.changes.find { it.id == down.id } ?: break
            if (pointer.isConsumed) break
            if (event.changes.any { it.id != down.id && it.pressed }) break
            val delta = pointer.position - down.position
            when {
                // Left wins over up when both pass, e.g. delta (-60dp, -50dp) clears.
                delta.x < -56.dp.toPx() && -delta.x >= -delta.y -> {
                    state.clear()
                    pressed = false
                }
                delta.y < -48.dp.toPx() -> {
                    state.lock()
                    pressed = false
                }
                !pointer.pressed -> {
                    if (state.mode == RecordMode.Held) state.finish(true)
                    pressed = false
                }
            }
            pointer.consume()
        }
    } finally {
        // Breaking out or cancellation leaves pressed true, so a still-held recording is cleared.
        if (pressed && state.mode == RecordMode.Held) state.clear()
    }
}
