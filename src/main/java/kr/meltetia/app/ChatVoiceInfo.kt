/*
 * Holds a voice clip's length in milliseconds and its waveform values.
 */
package kr.meltetia.app

data class ChatVoiceInfo(val durationMs: Int, val waveform: List<Int>)
