/*
 * Downloads the photo bytes and sends their SHA-256 hex digest to the reveal endpoint. The bytes
 * and the reveal response are then decoded off the main thread into a ReadyPhoto, which is cached
 * in ready. After that, it posts that photo's proof to present and returns the bitmap with the
 * remaining count.
 */
package kr.meltetia.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.withResumed
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Prepares the photo once (download, digest, reveal, decode), then presents it only after the
// lifecycle is resumed and a frame has been rendered.
suspend fun presentPhoto(
    lifecycle: Lifecycle,
    api: Api,
    base: String,
    ready: MutableState<ReadyPhoto?>,
    app: Context,
    key: String,
    roomId: Long,
    id: Long,
    closed: MutableState<Boolean>,
): Pair<ImageBitmap, Int> {
    // A cached ReadyPhoto skips the download and reveal requests, so a retry after cancellation
    // reuses it.
    val prepared = ready.value ?: run {
        closePreviousView(app, api, key, roomId, id)
        val bytes = api.postBytes("$base/prepare")
        // Payloads of 28 bytes or fewer fail with an IllegalArgumentException carrying the
        // user-facing message.
        require(bytes.size > 28) { "사진을 불러오지 못했어요." }
        val digest = withContext(Dispatchers.Default) {
            MessageDigest.getInstance("SHA-256").digest(bytes).hexDigest()
        }
        val reveal = api.post("$base/reveal", JSONObject().put("digest", digest))
        val photo = withContext(Dispatchers.Default) {
            decodeReadyPhoto(bytes, reveal)
        }
        // A photo finished after the viewer closed is discarded rather than cached.
        if (closed.value) {
            throw CancellationException()
        }
        ready.value = photo
        photo
    }
    // Wait until resumed and a frame has rendered; if the viewer was closed meanwhile, cancel.
    // The prepared photo stays in ready for the next attempt.
    while (true) {
        lifecycle.withResumed { }
        withFrameNanos { }
        if (closed.value) {
            throw CancellationException()
        }
        // The frame wait can span a pause, so the state is checked again and the loop repeats if
        // it is no longer resumed.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            break
        }
    }
    val presented = api.post("$base/present", JSONObject().put("proof", prepared.proof))
    // getInt throws a JSONException if the response lacks remaining.
    return prepared.bitmap to presented.getInt("remaining")
}
