/*
 * Wraps shared Compose state for choosing a chat image: select stores a new Uri with a fresh
 * random request id and a default mode, and cancelPreview or clear reset it. Because the
 * MutableState objects are passed in, every change shows wherever they are read.
 */
package kr.meltetia.app

import android.net.Uri

import androidx.compose.runtime.MutableState

import java.io.File
import java.util.UUID

class ChatImagePicker(
    private val selection: MutableState<Uri?>,
    private val requestId: MutableState<String>,
    private val camera: MutableState<Boolean>,
    private val cache: File,
    val selectedMode: MutableState<PhotoMode>,
    val attempted: MutableState<Boolean>,
    val open: () -> Unit
) {
    val uri: Uri? get() = selection.value
    val clientId: String get() = requestId.value
    var cameraOpen: Boolean
        get() = camera.value
        set(value) { camera.value = value }

    fun select(value: Uri) {
        // Camera shots default to Twice and other picks to Regular, so cameraOpen must be set
        // before select is called.
        selectedMode.value = if (cameraOpen) PhotoMode.Twice else PhotoMode.Regular
        attempted.value = false
        requestId.value = UUID.randomUUID().toString()
        selection.value = value
    }

    fun cancelPreview() {
        val old = selection.value
        selection.value = null
        requestId.value = ""
        // 캐시 폴더에 직접 만든 파일만 지운다.
        if (old?.scheme == "file") old.path?.let(::File)?.takeIf { it.parentFile == cache }?.delete()
    }

    fun clear() { cancelPreview(); cameraOpen = false }
}
