/*
 * Loads the signed-in user's profile into one cached ProfileDraft, restarts pending draft saves
 * after launch, merges local JSON edits onto fresh server data and turns picked photos into JPEG
 * bytes. loadCurrentProfile runs under profileSaveLock and reuses activeProfileDraft only while
 * account, base URL and token all still match. releaseProfileDraft makes the next load build a new
 * draft. resumeProfileWrites retries that load on profileWrites until scheduleSave can run.
 */
package kr.meltetia.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal var activeProfileDraft: ProfileDraft? = null
internal val profileSaveLock = Mutex()
/**
 * SupervisorJob keeps one failed retry job from cancelling the others; Main.immediate means
 * launched work starts at once when already on the main thread.
 */
internal val profileWrites = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
/**
 * Stored draft keys outside this set count as pending background saves in resumeProfileWrites.
 */
internal val profileTextKeys = setOf("nickname", "bio")

fun releaseProfileDraft() {
    activeProfileDraft = null
}

/**
 * The identity is captured before the network call so a switch of account or token during /api/me
 * cannot attach that response to the wrong draft.
 */
suspend fun loadCurrentProfile(api: Api, context: Context): ProfileDraft {
    profileSaveLock.withLock {
        val accountId = api.userId
        val baseUrl = api.baseUrl
        val token = api.token
        val me = api.get("/api/me")
        if (accountId != api.userId || baseUrl != api.baseUrl || token != api.token) {
            throw CancellationException("계정이 바뀌었어요.")
        }
        // An existing draft is refreshed in place, so any holder of it sees the new server data. A
        // draft of a replaced Api (the demo rebuilds it after operator changes) can no longer save.
        activeProfileDraft?.takeIf { it.api === api && it.owns(accountId, baseUrl, token) }?.let { draft ->
            draft.replaceMe(me)
            return draft
        }
        return ProfileDraft(api, context.applicationContext, me).also { activeProfileDraft = it }
    }
}

fun resumeProfileWrites(api: Api, context: Context) {
    val accountId = api.userId
    val baseUrl = api.baseUrl
    val token = api.token
    val prefs = context.getSharedPreferences(api.prefName("profile-drafts"), Context.MODE_PRIVATE)
    // Drafts are stored per origin and account, so another account's pending draft is never
    // resumed here.
    val raw = prefs.getString("${api.draftOrigin}|$accountId", null) ?: return
    // A draft with only nickname or bio keys returns without launching anything.
    val hasPending = JSONObject(raw).keys().asSequence().any { it !in profileTextKeys }
    if (!hasPending) return

    profileWrites.launch {
        // Backoff doubles after each retryable failure and is capped at 30 seconds: 1s, 2s, 4s,
        // 8s, 16s, then 30s instead of 32s.
        var delayMs = 1_000L
        while (true) {
            // Stops retrying once the user or token has changed since the launch.
            if (accountId != api.userId || baseUrl != api.baseUrl || token != api.token) return@launch
            try {
                val draft = loadCurrentProfile(api, context)
                if (accountId == api.userId && baseUrl == api.baseUrl && token == api.token) {
                    draft.scheduleSave()
                }
                return@launch
            } catch (failure: IOException) {
                // Errors with status below 500 end the loop; other IOExceptions, including
                // ApiError with status 500 or higher, are retried.
                if (failure is ApiError && failure.status < 500) return@launch
                delay(delayMs)
                delayMs = (delayMs * 2).coerceAtMost(30_000)
            }
        }
    }
}

/**
 * Compares parsed JSON by structure rather than by reference: objects need equal key sets and
 * equal values, and arrays need equal length and equal elements in order. Other values use ==, so
 * an Int 1 and a Double 1.0 are not equal.
 */
internal fun jsonEqual(left: Any?, right: Any?): Boolean =
    if (left is JSONObject && right is JSONObject) {
        val leftKeys = left.keys().asSequence().toSet()
        val rightKeys = right.keys().asSequence().toSet()
        leftKeys == rightKeys && left.keys().asSequence().all { jsonEqual(left.opt(it), right.opt(it)) }
    } else if (left is JSONArray && right is JSONArray) {
        left.length() == right.length() && (0 until left.length()).all { jsonEqual(left.opt(it), right.opt(it)) }
    } else {
        left == right
    }

// Applies the locally edited entries of "traits" or "values" on top of the server copy.
@Throws(JSONException::class)
internal fun localOverlay(key: String, before: Any?, edited: Any?, server: Any?): Any? {
    // Index-wise merging only applies when all three arrays have exactly 20 entries; any other
    // shape falls through and the edited value wins whole.
    if (key == "traits" && before is JSONArray && edited is JSONArray && server is JSONArray &&
        before.length() == 20 && edited.length() == 20 && server.length() == 20
    ) {
        // The server array is copied through its JSON text so the merge never mutates the server
        // object.
        return JSONArray(server.toString()).also { merged ->
            repeat(20) { index ->
                if (!jsonEqual(before.opt(index), edited.opt(index))) merged.put(index, edited.get(index))
            }
        }
    }
    // Example: before {a:1,b:2}, edited {a:1,c:3}, server {a:5,b:2,d:4} gives {a:5,d:4,c:3}. a is
    // unchanged locally so the server's 5 stays, b was deleted locally, and c was added.
    if (key == "values" && before is JSONObject && edited is JSONObject && server is JSONObject) {
        return JSONObject(server.toString()).also { merged ->
            (before.keys().asSequence() + edited.keys().asSequence()).toSet().forEach { mapKey ->
                if (!jsonEqual(before.opt(mapKey), edited.opt(mapKey))) {
                    if (edited.has(mapKey)) merged.put(mapKey, edited.get(mapKey)) else merged.remove(mapKey)
                }
            }
        }
    }
    // For any other key or type mismatch, the local edit replaces the server value entirely.
    return edited
}

suspend fun normalizedPhoto(context: Context, uri: Uri): ByteArray = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    val maxEdge = 1600
    val bitmap = if (Build.VERSION.SDK_INT >= 28) {
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri)) { decoder, info, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            // The longest edge is limited to 1600 and images are never enlarged. For example,
            // 4000x3000 gives scale 0.4 and a 1600x1200 target.
            val scale = min(1.0, maxEdge.toDouble() / max(info.size.width, info.size.height))
            decoder.setTargetSize(
                (info.size.width * scale).toInt().coerceAtLeast(1),
                (info.size.height * scale).toInt().coerceAtLeast(1),
            )
        }
    } else {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "사진을 읽지 못했어요." }
        var sampleSize = 1
        // Power-of-two sampling stops once the longest edge is at most 3200. For example, 8000
        // wide gives sample size 4 and about 2000, and the matrix scale later brings that to 1600.
        while (max(bounds.outWidth, bounds.outHeight) / sampleSize > maxEdge * 2) sampleSize *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val decoded = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IllegalArgumentException("사진을 읽지 못했어요.")
        // This path reads EXIF orientation from a third stream and applies the rotation or
        // mirroring by hand.
        val orientation = (resolver.openInputStream(uri)?.use {
            ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } ?: ExifInterface.ORIENTATION_NORMAL)
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
        }
        val scale = min(1f, maxEdge.toFloat() / max(decoded.width, decoded.height))
        matrix.postScale(scale, scale)
        // The decoded bitmap is recycled only when createBitmap returned a different instance,
        // because recycling the shared one would destroy the result.
        Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true).also { resized ->
            if (resized !== decoded) decoded.recycle()
        }
    }
    // Both decode paths end here: JPEG at quality 86, and the bitmap is recycled even when
    // compression fails.
    try {
        ByteArrayOutputStream().use { output ->
            require(bitmap.compress(Bitmap.CompressFormat.JPEG, 86, output)) { "사진을 변환하지 못했어요." }
            output.toByteArray()
        }
    } finally {
        bitmap.recycle()
    }
}
