/*
 * Plays one chat voice clip at a time and exposes its state to Compose. toggleRemote and
 * togglePreview both go through toggle, which loads the bytes on the given scope, builds a
 * MediaPlayer and prepares it asynchronously. play then requests transient audio focus before
 * starting. Each listener first checks that its MediaPlayer is still the current player, so
 * callbacks from a replaced clip change nothing. stop is the shared reset that releases the
 * player, drops focus and clears all state.
 */
package kr.meltetia.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** Plays one voice clip at a time, either fetched from the server or taken from a
 *  [RecordedVoice], and tracks which clip that is. */
class ChatVoicePlayer(
    private val api: Api,
    private val roomId: Long,
    context: Context,
    private val scope: CoroutineScope,
) {
    /** "message/<id>" or a recording's clientId; null when nothing is selected. */
    var key by mutableStateOf<String?>(null)
        private set
    var playing by mutableStateOf(false)
        private set
    var loading by mutableStateOf(false)
        internal set
    /** Updated by [refreshPosition] while `playing`; reset to 0 by [stop]. */
    var position by mutableIntStateOf(0)
        private set
    var error by mutableStateOf("")
        private set
    var errorKey by mutableStateOf<String?>(null)
        private set

    private var player: MediaPlayer? = null
    private var job: Job? = null

    /** Applied to every MediaPlayer created in [toggle] and to the focus request. */
    internal val attributes: AudioAttributes = AudioAttributes.Builder()
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .build()

    private val audio = context.applicationContext.getSystemService(AudioManager::class.java)!!
    /**
     * Any focus loss (a negative change code) pauses playback, which also abandons the request.
     */
    private val focus =
        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attributes)
            .setOnAudioFocusChangeListener { changed ->
                if (changed < 0 && playing) pause()
            }
            .build()

    /**
     * The job is cancelled first, so ensureActive in toggle keeps a pending load from creating a
     * player. player is nulled before release, so listeners on the old instance fail their
     * identity check.
     */
    fun stop() {
        job?.cancel()
        job = null
        val old = player
        player = null
        old?.release()
        audio.abandonAudioFocusRequest(focus)
        key = null
        playing = false
        loading = false
        position = 0
        errorKey = null
        error = ""
    }

    /**
     * Keeps player and key, so tapping the same owner again resumes through play from the paused
     * position.
     */
    private fun pause() {
        player?.takeIf { it.isPlaying }?.pause()
        playing = false
        audio.abandonAudioFocusRequest(focus)
    }

    internal fun play(media: MediaPlayer, owner: String) {
        // Playback only starts once audio focus is granted; otherwise the clip reports an error.
        if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            fail(owner, "다른 오디오가 끝난 뒤 다시 눌러 주세요.")
            return
        }
        media.start()
        playing = true
    }

    /**
     * stop clears errorKey and error, so it must run before they are set here.
     */
    internal fun fail(owner: String, text: String) {
        stop()
        errorKey = owner
        error = text
    }

    /**
     * The player is read only while playing, so a paused clip keeps its last position until stop
     * resets it.
     */
    fun refreshPosition() {
        if (playing) position = player?.currentPosition ?: 0
    }

    fun toggleRemote(id: Long) = toggle("message/$id") {
        api.bytes("/api/rooms/$roomId/messages/$id/voice")
    }

    fun togglePreview(clip: RecordedVoice) = toggle(clip.clientId) { clip.bytes }

    private fun toggle(owner: String, source: suspend () -> ByteArray) {
        // Same owner: a tap during loading cancels, a tap during playback pauses, and a tap while
        // paused resumes the existing player. With no player, nothing happens.
        if (owner == key) {
            when {
                loading -> stop()
                playing -> pause()
                else -> player?.let { play(it, owner) }
            }
            return
        }
        // A different owner replaces the active clip, even one still loading.
        stop()
        key = owner
        loading = true
        job = scope.launch {
            try {
                val bytes = source()
                // Throws if stop or another toggle cancelled the job while the bytes were loading.
                ensureActive()
                // Set as player before the listeners are attached, so their identity checks match
                // this instance.
                val media = MediaPlayer().also { player = it }
                media.setAudioAttributes(attributes)
                media.setDataSource(MemoryVoiceSource(bytes))
                // Completion resets all state, so key clears and the next tap reloads the clip.
                media.setOnCompletionListener { if (player === it) stop() }
                media.setOnErrorListener { failed, _, _ ->
                    if (player === failed) fail(owner, "음성을 재생하지 못했어요. 다시 눌러 주세요.")
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }
                media.setOnPreparedListener {
                    if (player === it) {
                        loading = false
                        play(it, owner)
                    }
                }
                // loading stays true until the prepared listener runs.
                media.prepareAsync()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The error is reported only if this owner is still selected; after a newer toggle
                // the failure is dropped silently.
                if (key == owner) fail(owner, error.message ?: "음성을 불러오지 못했어요.")
            }
        }
    }
}
