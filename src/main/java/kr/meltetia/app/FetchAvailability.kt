/*
 * Fetches one candidate's availability JSON, with the caller's version query appended verbatim.
 */
package kr.meltetia.app

import org.json.JSONObject

internal suspend fun fetchAvailability(
    api: Api,
    candidate: SocialCandidate,
    versionQuery: String,
): JSONObject = api.get("/api/recommendations/${candidate.id}/availability$versionQuery")
