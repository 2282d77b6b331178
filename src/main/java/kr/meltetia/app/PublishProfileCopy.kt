/*
 * Uses the same request and session replacement as publishProfile, protected from cancellation,
 * then calls onChanged.
 */
package kr.meltetia.app

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun publishProfileCopy(api: Api, session: ProfileDraft, onChanged: () -> Unit) {
    withContext(NonCancellable) {
        // A response that is not a JSONObject throws ClassCastException.
        session.replaceMe(api.post("/api/me/publish", profileObject("published" to false)) as JSONObject)
    }
    onChanged()
}
