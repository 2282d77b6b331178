/*
 * Pairs each photo mode's wire value and label with its view limit.
 */
package kr.meltetia.app

enum class PhotoMode(val wire: String, val label: String, val limit: Int) { Regular("regular", "무제한 조회", 0), Once("once", "한 번만 표시", 1), Twice("twice", "두 번 보기", 2) }
