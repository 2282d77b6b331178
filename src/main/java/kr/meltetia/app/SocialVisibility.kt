/*
 * Tracks whether the app is started, with a generation counter as Compose state, so readers
 * recompose whenever either changes.
 */
package kr.meltetia.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Foreground visibility plus a stamp that changes every time the app goes
 * away. A stamp captured earlier is only current while still in the
 * foreground of the same start/stop session.
 */
class SocialVisibility(initiallyStarted: Boolean) {
    var foreground by mutableStateOf(initiallyStarted)
        private set
    var generation by mutableIntStateOf(0)
        private set

    /** True only while foreground AND in the same start/stop session. */
    fun isCurrent(stamp: Int): Boolean = foreground && stamp == generation

    internal fun setStarted(started: Boolean) {
        // Repeating the same value is ignored, so a duplicate stop never bumps generation twice.
        if (foreground == started) return
        // Only stops bump generation, so a stamp of 0 fails isCurrent after a stop and restart.
        if (!started) generation++
        foreground = started
    }
}
