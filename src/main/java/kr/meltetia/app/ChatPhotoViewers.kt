/*
 * Shows chat photos full screen. Regular photos load straight from the image endpoint. Limited
 * photos use a view ticket (presentPhoto): the sealed bytes are prepared, revealed (key and
 * challenge) against their digest, decrypted on the device, proven to the server through the
 * present call, and only then displayed. Each close is saved in SharedPreferences before its request is sent, so
 * closePreviousView can resend a close that never reached the server on the next load.
 * ZoomablePhoto adds pinch zoom and pan to either viewer.
 */
package kr.meltetia.app

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.withResumed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

// Ends a view that was closed locally; the stored ticket is dropped once the server has it (or it is already gone).
internal suspend fun closePreviousView(context: Context, api: Api, prefKey: String, roomId: Long, id: Long) {
    val prefs = context.getSharedPreferences(api.prefName("photo-view-close"), Context.MODE_PRIVATE)
    // Nothing is stored for this key, so there is no pending close and no request is made.
    val previous = prefs.getString(prefKey, null) ?: return
    try {
        api.post(viewPath(roomId, id, previous) + "/close")
    } catch (error: ApiError) {
        // 403, 404 and 410 count as already closed, so the ticket is still dropped. Any other
        // error propagates and keeps the ticket for a later retry.
        if (error.status !in listOf(403, 404, 410)) throw error
    }
    // This is a compare-and-remove. A newer ticket saved under the same key while the request ran
    // is kept, and only the one just closed is removed.
    synchronized(prefs) {
        if (prefs.getString(prefKey, null) == previous) {
            prefs.edit().remove(prefKey).apply()
        }
    }
}

@Composable
fun ChatPhotoViewDialog(
    api: Api,
    roomId: Long,
    view: ChatPhotoView,
    onChanged: (Long, ChatImageInfo) -> Unit,
    onDenied: () -> Unit,
) {
    // An id of 0 means there is no photo to show, so nothing is composed.
    val id = view.id.takeIf { it != 0L } ?: return
    if (view.mode == PhotoMode.Regular) {
        ChatImageViewer(api, roomId, id, view::close, onDenied)
    } else {
        // Keying on id and ticket discards all remembered state and restarts the effects whenever
        // a different view opens.
        key(id, view.ticket) { LimitedViewer(api, roomId, id, view.ticket, view.mode, view::close, onChanged, onDenied) }
    }
}

@Composable
private fun LimitedViewer(
    api: Api,
    roomId: Long,
    id: Long,
    ticket: String,
    mode: PhotoMode,
    dismiss: () -> Unit,
    onChanged: (Long, ChatImageInfo) -> Unit,
    onDenied: () -> Unit,
) {
    val context = LocalContext.current
    val app = context.applicationContext
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The preference key is per account, room and message. Any earlier ticket for the same message
    // is therefore closed before a new open.
    val key = "${api.accountScope}/$roomId/$id"
    val base = viewPath(roomId, id, ticket)
    val imageState = remember { mutableStateOf<ImageBitmap?>(null) }
    var image by imageState
    // Holds a photo that decrypted but whose open call failed, so a retry reuses it instead of
    // downloading and revealing again.
    val readyState = remember { mutableStateOf<ReadyPhoto?>(null) }
    var ready by readyState
    var error by remember { mutableStateOf("") }
    var retry by remember { mutableIntStateOf(0) }
    // Set after a 410. The error stays on screen with no retry button.
    var terminal by remember { mutableStateOf(false) }
    val closedState = remember { mutableStateOf(false) }
    var closed by closedState
    // Lets the running effect call the latest callbacks without being restarted when the caller
    // passes new lambdas.
    val changed by rememberUpdatedState(onChanged)
    val denied by rememberUpdatedState(onDenied)

    // Runs at most once, whether called from the close button, the dismiss handler or disposal. It
    // clears the decoded photo from state, saves the ticket, then sends the close in the
    // background (closeLimitedViewer).
    val close = remember { LimitedViewerCloseAction(app, api, key, ticket, dismiss, closedState, imageState, readyState, roomId, id) }

    // Leaving composition, or a change of id or ticket, ends the view. A configuration change does
    // not: the saved ChatPhotoView reopens the same ticket. If the view was already closed, this
    // does nothing.
    DisposableEffect(id, ticket) {
        LimitedViewerDisposer(context, closedState, app, api, key, ticket, dismiss, imageState, readyState, roomId, id)
    }

    // Runs on first composition and again on each retry tap.
    LaunchedEffect(retry) {
        error = ""
        // presentPhoto prepares, reveals and decrypts once (kept in ready, so a retry after a failed
        // present goes straight to present), waits until the screen is resumed, then proves the
        // photo to the server, which reports how many views remain.
        socialAttempt {
            presentPhoto(lifecycle, api, base, readyState, app, key, roomId, id, closedState)
        }.onSuccess { (photo, remaining) ->
            if (!closed) {
                image = photo
                ready = null
                changed(id, ChatImageInfo(0, 0, mode, remaining))
            }
        }.onFailure {
            // This handler acts only on 403 and 404. The view is closed and the caller is told
            // access was denied.
            if (it !is ApiError || it.status !in listOf(403, 404)) return@onFailure
            close()
            denied()
        }.onFailure {
            if (it is ApiError && it.status in listOf(403, 404)) return@onFailure
            // 410 marks the view as used up. The remaining count is fetched again so the caller's
            // info stays correct, and any failure of that fetch is ignored.
            if (it is ApiError && it.status == 410) {
                terminal = true
                ready = null
                socialAttempt { api.get("/api/rooms/$roomId/messages/$id/view-status") }
                    .onSuccess { info -> changed(id, ChatImageInfo(0, 0, mode, info.optInt("remaining"))) }
            }
            // Every failure except 403 and 404 ends up here. The exception message is shown, or a
            // fixed text if it has none.
            error = it.message ?: "사진을 불러오지 못했어요."
        }
    }

    MediaScreen(close, true) {
        Box(Modifier.fillMaxSize().background(Color.Black).systemBarsPadding()) {
            val shown = image
            if (shown != null) {
                ZoomablePhoto {
                    Image(shown, "열람 중인 사진", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                }
            } else {
                Column(Modifier.align(Alignment.Center).padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    // With no error yet, a spinner shows while loading. After an error, the
                    // message shows along with a retry button unless the view is terminal.
                    if (error.isEmpty()) CircularProgressIndicator(color = Color.White)
                    else {
                        Text(error, color = Color.White)
                        if (!terminal) TextButton({ retry++ }) { Text("다시 시도") }
                    }
                }
            }
            IconButton(close, Modifier.align(Alignment.TopStart)) { Text("✕", color = Color.White) }
        }
    }
}

@Composable
fun ChatImageViewer(api: Api, roomId: Long, messageId: Long, onDismiss: () -> Unit, onDenied: () -> Unit) {
    MediaScreen(onDismiss) {
        Box(Modifier.fillMaxSize().background(Color.Black).systemBarsPadding()) {
            ZoomablePhoto {
                SocialPhoto(
                    api,
                    "/api/rooms/$roomId/messages/$messageId/image",
                    "대화 사진 크게 보기",
                    Modifier.fillMaxSize(),
                    ContentScale.Fit,
                    Color.Black,
                    onDenied,
                )
            }
            IconButton(onDismiss, Modifier.align(Alignment.TopStart)) { Text("✕", color = Color.White) }
        }
    }
}

@Composable
private fun ZoomablePhoto(content: @Composable () -> Unit) {
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    BoxWithConstraints(Modifier.fillMaxSize().clipToBounds()) {
        val width = constraints.maxWidth
        val height = constraints.maxHeight
        // Rotation is ignored. Scale is clamped to 1..4, and the offset to half the extra size the
        // zoom adds. For example, with width 1000 and scale 2, maxX = 1000 × 1 / 2 = 500, so x
        // stays within ±500. At scale 1 the offset goes back to zero.
        val transform = rememberTransformableState { zoom, pan, _ ->
            scale = (scale * zoom).coerceIn(1f, 4f)
            val maxX = width * (scale - 1) / 2f
            val maxY = height * (scale - 1) / 2f
            offset = Offset(
                (offset.x + pan.x).coerceIn(-maxX, maxX),
                (offset.y + pan.y).coerceIn(-maxY, maxY),
            )
        }
        // The layer scales around its center, which is why the pan limit is half the extra width
        // and height.
        Box(Modifier.fillMaxSize().transformable(transform).graphicsLayer {
            scaleX = scale
            scaleY = scale
            translationX = offset.x
            translationY = offset.y
        }) { content() }
    }
}

private fun viewPath(roomId: Long, messageId: Long, ticket: String) =
    "/api/rooms/$roomId/messages/$messageId/views/$ticket"

/**
 * Each byte becomes two lowercase hex digits. For example, bytes 0x0a and 0xff give "0aff".
 */
internal fun ByteArray.hexDigest(): String =
    joinToString("") { "%02x".format(it) }

// The first 12 bytes of the sealed payload are the GCM nonce.
internal fun decodeReadyPhoto(sealed: ByteArray, reveal: JSONObject): ReadyPhoto {
    // The reveal response carries the AES key as Base64.
    val key = Base64.decode(reveal.getString("key"), Base64.DEFAULT)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    try {
        // GCM uses a 128-bit tag. The key bytes are zeroed right after init, whether or not init
        // succeeds.
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, sealed, 0, 12),
        )
    } finally {
        key.fill(0)
    }
    // Decrypts everything after the nonce and checks the tag. If authentication fails, doFinal
    // throws and no bitmap is built.
    val jpeg = cipher.doFinal(sealed, 12, sealed.size - 12)
    try {
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
            ?: throw IllegalArgumentException("사진을 표시할 수 없어요.")
        // SHA-256 runs over the challenge bytes followed by the JPEG, giving 64 hex characters for
        // the open call.
        val proof = MessageDigest.getInstance("SHA-256").run {
            update(Base64.decode(reveal.getString("challenge"), Base64.DEFAULT))
            digest(jpeg).hexDigest()
        }
        return ReadyPhoto(bitmap.asImageBitmap(), proof)
    } finally {
        // The decrypted JPEG bytes are always zeroed, even when decoding the bitmap fails.
        jpeg.fill(0)
    }
}
