package kr.meltetia.app

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** 로컬 미리보기로 보여 줄 비트맵을 만든다. */
fun decodePreview(bytes: ByteArray): ImageBitmap =
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        ?: throw IllegalArgumentException("선택한 사진을 읽을 수 없어요.")
