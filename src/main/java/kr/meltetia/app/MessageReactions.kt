/*
 * A revision-stamped reaction list; a negative revision marks reactions unsupported.
 */
package kr.meltetia.app

data class MessageReactions(val revision: Long, val items: List<MessageReaction>) {
    val supported get() = revision >= 0
}
