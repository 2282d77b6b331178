/*
 * A pair of an id and a last4 string.
 */
package kr.meltetia.app

internal data class BlockedNumber(val id: String, val last4: String)
