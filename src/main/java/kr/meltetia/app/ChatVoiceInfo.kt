/*
 * Holds a voice clip's length in milliseconds and its waveform values.
 */
package kr.meltetia.app

import org.json.JSONObject

data class ChatVoiceInfo(val durationMs: Int, val waveform: List<Int>)

/** The message's "voice" object; null unless its duration is positive, since players divide by it. */
internal fun chatVoiceInfo(message: JSONObject): ChatVoiceInfo? {
    val voice = message.optJSONObject("voice") ?: return null
    val durationMs = voice.optInt("duration_ms")
    if (durationMs <= 0) return null
    val waveform = voice.optJSONArray("waveform")
    return ChatVoiceInfo(durationMs, List(waveform?.length() ?: 0) { waveform!!.optInt(it) })
}
