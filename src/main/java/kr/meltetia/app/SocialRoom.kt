/*
 * Holds one chat room as an immutable value: the peer, the anchor, both sides' liked answers and
 * last-message details, with hasAnswers computed from those fields on each read.
 */
package kr.meltetia.app

data class SocialRoom(
    val id: Long,
    val peerId: Long,
    val peerName: String,
    val anchor: String,
    val active: Boolean,
    val lastMessage: String,
    val likedKey: String = "",
    val likedText: String = "",
    val created: String = "",
    val photo: String = "",
    val lastAt: String = "",
    val unread: Int = 0,
    val lastFromMe: Boolean = false,
    val peerLikedKey: String = "",
    val peerLikedText: String = "",
    val newConnection: Boolean = false,
) {
    /** An active room with the other side's answer, the user's own answer,
     *  or an anchor to show. */
    val hasAnswers: Boolean
        get() = active && (peerLikedText.isNotBlank() || likedText.isNotBlank() || anchor.isNotBlank())
}
