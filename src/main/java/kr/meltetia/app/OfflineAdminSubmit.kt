/*
 * Sends a POST body to the given admin path and returns the JSON response.
 */
package kr.meltetia.app

import org.json.JSONObject

internal suspend fun offlineAdminSubmit(api: Api, path: String, body: JSONObject): JSONObject {
    return api.post(path, body)
}
