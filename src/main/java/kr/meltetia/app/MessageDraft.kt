/*
 * Unsent message text with a client id defaulting to a random UUID.
 */
package kr.meltetia.app

import java.util.UUID

data class MessageDraft(
    val text: String = "",
    val clientId: String = UUID.randomUUID().toString(),
)
