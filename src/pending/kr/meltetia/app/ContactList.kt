/*
 * Holds blocked-number entries together with a flag named linked.
 */
package kr.meltetia.app

private data class ContactList(
    val entries: List<BlockedNumber>,
    val linked: Boolean
)
