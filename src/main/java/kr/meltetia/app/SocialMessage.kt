/*
 * Holds one chat message's fields; image and voice are nullable, so a message may carry neither.
 */
package kr.meltetia.app

data class SocialMessage(
    val id: Long,
    val author: Long,
    val text: String,
    val created: String,
    val clientId: String,
    val reactions: MessageReactions,
    val image: ChatImageInfo?,
    val voice: ChatVoiceInfo?
)
