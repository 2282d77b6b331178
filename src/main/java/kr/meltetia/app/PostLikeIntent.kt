/*
 * Posts a like intent for a candidate, sending the client id, key and displayed text, and returns
 * the raw response.
 */
package kr.meltetia.app

import org.json.JSONObject

internal suspend fun postLikeIntent(
    api: Api,
    clientId: String,
    candidate: SocialCandidate,
    key: String,
    shown: String,
): JSONObject {
    val body = JSONObject()
        .put("client_id", clientId)
        .put("target_id", candidate.id)
        .put("key", key)
        .put("expected_text", shown)

    return api.post("/api/like-intents", body)
}
