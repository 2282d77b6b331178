/*
 * Posts an undo token to restore a passed candidate and returns the response's item object, the card
 * with its card_version.
 */
package kr.meltetia.app

import org.json.JSONObject

internal suspend fun undoPass(api: Api, token: String): JSONObject {
    val body = JSONObject().put("undo_token", token)

    return api.post("/api/recommendations/undo-pass", body)
        .getJSONObject("item")
}
