/*
 * Turns a photo path into a Compose image by fetching bytes through Api.bytes, then decoding them
 * on the Default dispatcher.
 */
package kr.meltetia.app

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches a photo's bytes through the Api and decodes them off the
 *  main thread. */
suspend fun loadPhoto(
    api: Api,
    path: String,
): ImageBitmap {
    val bytes = api.bytes(path)
    // A null decode result throws IllegalStateException with a user-facing message.
    return withContext(Dispatchers.Default) {
        BitmapFactory
            .decodeByteArray(bytes, 0, bytes.size)
            ?.asImageBitmap()
            ?: error("사진을 읽을 수 없어요.")
    }
}
