/*
 * Uses the same request and session replacement as pauseProfile, protected from cancellation,
 * then calls onChanged.
 */
package kr.meltetia.app

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun publishProfileCopy(api: Api, session: ProfileDraft, onChanged: () -> Unit) {
    withContext(NonCancellable) {
        session.replaceMe(api.post("/api/me/publish", profileObject("published" to false)))
    }
    onChanged()
}
