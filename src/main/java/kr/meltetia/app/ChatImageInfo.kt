/*
 * Holds an image's size and viewing limit and picks a status label from the views remaining.
 */
package kr.meltetia.app

data class ChatImageInfo(
    val width: Int,
    val height: Int,
    val mode: PhotoMode = PhotoMode.Regular,
    val remaining: Int = 0
) {
    val limited: Boolean get() = mode != PhotoMode.Regular

    fun statusLabel(mine: Boolean): String = when {
        remaining <= 0 -> "열어본 사진"
        // If mode.limit is 2 and remaining is 1, the sender sees this label and the recipient sees
        // the next one.
        mine && remaining < mode.limit -> "상대가 한 번 열어봤어요"
        remaining < mode.limit -> "한 번 더 보기"
        mode == PhotoMode.Once -> "한 번 보기 사진"
        else -> "두 번 보기 사진"
    }
}
