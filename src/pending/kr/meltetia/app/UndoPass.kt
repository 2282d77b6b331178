/*
 * Posts an undo token to restore a passed candidate, then parses the candidate from the response's
 * item object.
 */
package kr.meltetia.app

import org.json.JSONObject

internal suspend fun undoPass(api: Api, token: String): SocialCandidate {
    val body = JSONObject().put("undo_token", token)

    return api.post("/api/recommendations/undo-pass", body)
        .getJSONObject("item")
        .toSocialCandidate()
}
