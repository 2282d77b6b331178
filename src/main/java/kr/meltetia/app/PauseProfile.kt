/*
 * Posts published=false to the publish endpoint, pausing the profile, and replaces the session's
 * profile with the returned object.
 */
package kr.meltetia.app

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun pauseProfile(api: Api, session: ProfileDraft, onChanged: () -> Unit) {
    // NonCancellable lets the post and the replacement finish even if the caller is cancelled, but
    // onChanged may then be skipped.
    withContext(NonCancellable) {
        session.replaceMe(api.post("/api/me/publish", profileObject("published" to false)))
    }
    onChanged()
}
