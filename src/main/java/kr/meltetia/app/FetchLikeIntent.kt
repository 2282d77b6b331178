/*
 * Invoking it suspends on Api.get for the like intent with this id.
 */
package kr.meltetia.app

import org.json.JSONObject

class FetchLikeIntent(private val api: Api, private val id: String) {
    suspend operator fun invoke(): JSONObject = api.get("/api/like-intents/$id")
}
