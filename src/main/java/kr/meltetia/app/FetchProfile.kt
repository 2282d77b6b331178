/*
 * Invoking it suspends on one Api.get of /api/me and returns that JSON object.
 */
package kr.meltetia.app

import org.json.JSONObject

class FetchProfile(private val api: Api) {
    suspend operator fun invoke(): JSONObject = api.get("/api/me")
}
