/*
 * Reads a picked photo into upload bytes and decodes a preview from those same bytes.
 */
package kr.meltetia.app

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 보내기 전 사진을 정규화하고 동일 이미지의 미리보기를 디코드한다. */
suspend fun prepareChatImage(context: Context, uri: Uri): PreparedChatImage {
    val bytes = normalizedPhoto(context, uri)
    // Decoding runs on Dispatchers.Default, and bytes that cannot be decoded throw from
    // decodePreview.
    return PreparedChatImage(bytes, withContext(Dispatchers.Default) { decodePreview(bytes) })
}
