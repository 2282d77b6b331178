/*
 * Requests /api/like-intents using the id held in the QueuedLike ticket.
 */
package kr.meltetia.app

import org.json.JSONObject

class FetchQueuedLike(private val api: Api, private val ticket: QueuedLike) {
    suspend operator fun invoke(): JSONObject = api.get("/api/like-intents/${ticket.id}")
}
