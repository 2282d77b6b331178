/*
 * Holds blocked-number entries together with a flag named linked.
 */
package kr.meltetia.app

internal data class ContactList(
    val entries: List<BlockedNumber>,
    val linked: Boolean
)
