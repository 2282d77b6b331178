/*
 * Formats a voice clip position or length given in milliseconds as "m:ss".
 */
package kr.meltetia.app

/** 밀리초를 "분:초" 두 자리 형식으로 바꾼다. 예: 65,400 ms -> "1:05". */
internal fun voiceTime(ms: Int): String {
    val seconds = ms.coerceAtLeast(0) / 1_000
    return "%d:%02d".format(seconds / 60, seconds % 60)
}
