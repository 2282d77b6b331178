/*
 * Drives a voice-message composer: start launches a recording job that updates Compose state with
 * elapsed milliseconds and recent peak levels, and finish or lock steer how that recording ends. When
 * recording ends, the result becomes clip and is sent at once only if Send was requested and it
 * wasn't capped; otherwise it waits for an explicit send call. send uploads the clip and clears it
 * on success or denial, while clear cancels both jobs and resets the visible state.
 */
package kr.meltetia.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class VoiceComposer(private val scope: CoroutineScope) {
    private var capture: Job? = null
    private var upload: Job? = null

    /**
     * Volatile so the stop predicate passed to recordVoice sees a request written by finish().
     */
    @Volatile
    private var finish: Finish? = null

    var mode by mutableStateOf(RecordMode.Idle)
        private set
    var lockedByGesture by mutableStateOf(false)
        private set
    var clip by mutableStateOf<RecordedVoice?>(null)
        internal set
    var elapsed by mutableIntStateOf(0)
        private set
    var levels by mutableStateOf<List<Int>>(emptyList())
        private set
    var sending by mutableStateOf(false)
        internal set
    var error by mutableStateOf("")

    fun start(held: Boolean, send: (RecordedVoice) -> Unit) {
        // A new recording can't begin while one is running or an upload is in flight.
        if (mode != RecordMode.Idle || sending) return
        clip = null
        elapsed = 0
        lockedByGesture = false
        levels = emptyList()
        error = ""
        finish = null
        mode = if (held) RecordMode.Held else RecordMode.HandsFree
        capture = scope.launch {
            try {
                val result = recordVoice(
                    { finish != null },
                    { millis, peak ->
                        elapsed = millis
                        // Keeps only the latest 26 peaks; after 30 samples the list holds samples
                        // 5 through 30.
                        levels = (levels + peak).takeLast(26)
                    },
                )
                clip = result
                mode = RecordMode.Idle
                // A capped clip is never auto-sent, and a Preview finish leaves it in clip for
                // review.
                if (!result.capped && finish == Finish.Send) send(result)
            } catch (cause: CancellationException) {
                // Rethrown so a cancel from clear() ends the job instead of showing the microphone
                // error.
                throw cause
            } catch (_: Exception) {
                mode = RecordMode.Idle
                error = "녹음하지 못했어요. 마이크를 확인하고 다시 눌러 주세요."
            }
        }
    }

    fun lock() {
        if (mode == RecordMode.Held) {
            lockedByGesture = true
            mode = RecordMode.HandsFree
        }
    }

    fun finish(send: Boolean) {
        // Only the first finish request counts; later calls can't switch Send to Preview or back.
        if (mode != RecordMode.Idle && finish == null) {
            finish = if (send) Finish.Send else Finish.Preview
        }
    }

    fun clear() {
        capture?.cancel()
        upload?.cancel()
        clip = null
        mode = RecordMode.Idle
        sending = false
        error = ""
    }

    fun send(api: Api, room: Long, audio: RecordedVoice, onSent: (SocialMessage) -> Unit, onDenied: () -> Unit) {
        // Ignores the call during an upload or when audio is no longer the current clip, matched
        // by clientId.
        if (sending || clip?.clientId != audio.clientId) return
        sending = true
        error = ""
        upload = scope.launch {
            try {
                val response = api.upload(
                    "/api/rooms/$room/messages/voice?client_id=${audio.clientId}",
                    audio.bytes,
                    "voice.wav",
                    "audio/wav",
                )
                val message = response.toSocialMessage()
                clip = null
                onSent(message)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                when {
                    // 403 and 410 drop the clip and hand off to onDenied; 404 and 405 show the
                    // update message, and any other failure shows its own message or a fallback.
                    cause is ApiError && cause.status in listOf(403, 410) -> { clip = null; onDenied() }
                    cause is ApiError && cause.status in listOf(404, 405) -> error = "음성을 보내려면 서버를 최신 버전으로 업데이트해 주세요."
                    else -> error = cause.message ?: "음성을 보내지 못했어요. 다시 시도해 주세요."
                }
            } finally {
                // Runs on success, failure and cancellation, so sending never stays stuck on.
                sending = false
            }
        }
    }
}
