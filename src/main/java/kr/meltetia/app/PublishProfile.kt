/*
 * Posts a published flag to the publish endpoint and replaces the session's profile with the
 * returned object.
 */
package kr.meltetia.app

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun publishProfile(api: Api, session: ProfileDraft, onChanged: () -> Unit) {
    // NonCancellable lets the post and the replacement finish even if the caller is cancelled, but
    // onChanged may then be skipped.
    withContext(NonCancellable) {
        session.replaceMe(api.post("/api/me/publish", profileObject("published" to false)) as JSONObject)
    }
    onChanged()
}
