/*
 * Pairs an emoji with its count and a mine flag.
 */
package kr.meltetia.app

data class MessageReaction(val emoji: String, val count: Int, val mine: Boolean)
