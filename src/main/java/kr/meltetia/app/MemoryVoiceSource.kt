/*
 * Serves a fixed in-memory byte array to Android media playback, copying requested ranges and
 * returning -1 once the position reaches the array size.
 */
package kr.meltetia.app

import android.media.MediaDataSource

internal class MemoryVoiceSource(private val bytes: ByteArray) : MediaDataSource() {
    override fun getSize() = bytes.size.toLong()
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        if (size == 0) return 0
        if (position < 0 || position >= bytes.size) return -1
        val start = position.toInt()
        val count = minOf(size, bytes.size - start)
        bytes.copyInto(buffer, offset, start, start + count)
        return count
    }
    override fun close() = Unit
}
