/*
 * Pairs a Compose image bitmap with its proof string so both are passed around together.
 */
package kr.meltetia.app

import androidx.compose.ui.graphics.ImageBitmap

data class ReadyPhoto(val bitmap: ImageBitmap, val proof: String)
