/*
 * Wraps 16-bit mono PCM in a WAV container and reads a WAV clip's length and waveform back out.
 */
package kr.meltetia.app

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

/** 16비트 모노 PCM을 44바이트 헤더의 WAV로 감싼다. */
internal fun pcmToWav(pcm: ByteArray, rate: Int): ByteArray =
    ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray())
        put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2)
            .putShort(2).putShort(16)
        put("data".toByteArray()).putInt(pcm.size).put(pcm)
    }.array()

/** Peak of 16-bit little-endian samples as 0..100. */
internal fun pcmPeak(pcm: ByteArray, offset: Int, length: Int): Int {
    var peak = 0
    var index = offset
    while (index + 1 < offset + length) {
        val sample = (pcm[index].toInt() and 0xff) or (pcm[index + 1].toInt() shl 8)
        peak = maxOf(peak, abs(sample.toShort().toInt()))
        index += 2
    }
    return (peak * 100 / 32_768).coerceIn(0, 100)
}

/**
 * Reads the length and a 26-bar waveform of a 16-bit PCM WAV clip; anything else throws
 * IllegalArgumentException.
 */
internal fun wavVoiceInfo(wav: ByteArray): ChatVoiceInfo {
    val buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
    require(wav.size >= 44 && String(wav, 0, 4) == "RIFF" && String(wav, 8, 4) == "WAVE") { "음성 파일을 읽을 수 없어요." }
    var channels = 0
    var rate = 0
    var bits = 0
    var position = 12
    // Walks the chunks until "data"; "fmt " before it gives the sample layout.
    while (position + 8 <= wav.size) {
        val name = String(wav, position, 4)
        val size = buffer.getInt(position + 4)
        val start = position + 8
        if (name == "fmt " && size >= 16) {
            channels = buffer.getShort(start + 2).toInt()
            rate = buffer.getInt(start + 4)
            bits = buffer.getShort(start + 14).toInt()
        }
        if (name == "data") {
            require(bits == 16 && channels > 0 && rate > 0) { "음성 파일 형식을 읽을 수 없어요." }
            val length = minOf(size, wav.size - start).coerceAtLeast(0)
            val frame = channels * 2
            val durationMs = (length / frame * 1_000L / rate).toInt()
            val frames = length / frame
            val waveform = List(26) { bar ->
                val from = (frames.toLong() * bar / 26).toInt() * frame
                val to = (frames.toLong() * (bar + 1) / 26).toInt() * frame
                pcmPeak(wav, start + from, to - from)
            }
            return ChatVoiceInfo(durationMs, waveform)
        }
        require(size >= 0) { "음성 파일을 읽을 수 없어요." }
        position = start + size + (size and 1)
    }
    throw IllegalArgumentException("음성 파일을 읽을 수 없어요.")
}
