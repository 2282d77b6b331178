/*
 * Records a voice message from the microphone as 16 kHz mono WAV, stopping when asked or at 5:00.
 */
package kr.meltetia.app

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

private const val VOICE_RATE = 16_000
private const val VOICE_LIMIT_MS = 5 * 60 * 1_000

/**
 * Reads the microphone until stop returns true or five minutes are recorded (capped). progress
 * gets the elapsed milliseconds and the latest peak level (0..100) about ten times a second.
 */
@Suppress("MissingPermission")
internal suspend fun recordVoice(stop: () -> Boolean, progress: (Int, Int) -> Unit): RecordedVoice =
    withContext(Dispatchers.IO) {
        val minimum = AudioRecord.getMinBufferSize(VOICE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val chunk = ByteArray(VOICE_RATE / 10 * 2)
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            VOICE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minimum, chunk.size * 2),
        )
        val pcm = ByteArrayOutputStream()
        val limit = VOICE_LIMIT_MS / 1_000 * VOICE_RATE * 2
        var capped = false
        try {
            if (recorder.state != AudioRecord.STATE_INITIALIZED) throw IOException("마이크를 열 수 없어요.")
            recorder.startRecording()
            while (!stop()) {
                ensureActive()
                if (pcm.size() >= limit) {
                    capped = true
                    break
                }
                val read = recorder.read(chunk, 0, minOf(chunk.size, limit - pcm.size()))
                if (read < 0) throw IOException("마이크를 읽을 수 없어요.")
                pcm.write(chunk, 0, read)
                progress((pcm.size() / 2 * 1_000L / VOICE_RATE).toInt(), pcmPeak(chunk, 0, read))
            }
        } finally {
            runCatching { recorder.stop() }
            recorder.release()
        }
        val wav = pcmToWav(pcm.toByteArray(), VOICE_RATE)
        RecordedVoice(wav, wavVoiceInfo(wav), capped)
    }
