/*
 * Reads the voice part of a chat message's JSON.
 */
package kr.meltetia.app

import org.json.JSONObject

/**
 * A "voice" object without a positive duration gives null, since the bubble divides the playback
 * position by it.
 */
internal fun JSONObject.chatVoiceInfo(): ChatVoiceInfo? {
    val voice = optJSONObject("voice") ?: return null
    val duration = voice.optInt("duration_ms")
    if (duration <= 0) return null
    val waveform = voice.optJSONArray("waveform")
    return ChatVoiceInfo(duration, List(waveform?.length() ?: 0) { waveform!!.optInt(it) })
}
