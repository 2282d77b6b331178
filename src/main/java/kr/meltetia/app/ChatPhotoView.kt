/*
 * Tracks the full-screen photo, freezing its mode and ticket at open time, and saves them across
 * recreation.
 */
package kr.meltetia.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import java.util.UUID

/** 전체 화면 사진 열림 상태와 열 때 고정되는 사진 모드. */
class ChatPhotoView {
    /**
     * An id of 0 means no photo is open, and open checks this.
     */
    var id by mutableLongStateOf(0)
        private set
    var mode by mutableStateOf(PhotoMode.Regular)
        private set
    var ticket by mutableStateOf("")
        private set

    /** 열린 사진이 없을 때만 열고, 제한 사진이면 새 시청권을 만든다. */
    fun open(messageId: Long, info: ChatImageInfo?) {
        // Ignores a second open while a photo is shown, and messages with no image info.
        if (this.id != 0L || info == null) return
        mode = info.mode
        ticket = if (info.limited) UUID.randomUUID().toString() else ""
        // Set last, so mode and ticket are in place once id marks the view open.
        this.id = messageId
    }

    fun close() {
        id = 0L
        ticket = ""
    }

    companion object {
        /** 열린 전체 화면 상태를 저장하고 복원한다. */
        val Saver: Saver<ChatPhotoView, Any> = listSaver(
            save = { listOf(it.id, it.mode.wire, it.ticket) },
            restore = { saved ->
                ChatPhotoView().apply {
                    id = saved[0] as Long
                    // Maps the saved wire value back to a PhotoMode, and an unknown value throws
                    // NoSuchElementException.
                    mode = PhotoMode.entries.first { it.wire == saved[1] }
                    ticket = saved[2] as String
                }
            },
        )
    }
}
