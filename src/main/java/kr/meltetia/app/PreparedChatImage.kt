/*
 * Pairs an image's raw bytes with a Compose bitmap used to preview it.
 */
package kr.meltetia.app

import androidx.compose.ui.graphics.ImageBitmap

data class PreparedChatImage(
    val bytes: ByteArray,
    val preview: ImageBitmap,
)
