/*
 * Holds one queued like: its id, target, key and nickname, a deadline and a local expiry time.
 */
package kr.meltetia.app

data class QueuedLike(
    val id: String,
    val target: Long,
    val key: String,
    val nickname: String,
    val deadline: Long,
    val expiresLocally: Long,
)
