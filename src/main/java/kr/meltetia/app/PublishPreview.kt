/*
 * Flushes the draft, publishes it against the given preview version and swaps the draft's profile
 * for the server reply, then notifies the caller and returns home.
 */
package kr.meltetia.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun publishPreview(
    session: ProfileDraft,
    api: Api,
    version: String,
    onChanged: () -> Unit,
    preview: MutableState<JSONObject?>,
    page: MutableState<String>,
    verifyingFromContacts: MutableState<Boolean>,
    contactsParent: MutableState<String>,
    error: MutableState<String>,
) {
    session.flush()
    try {
        val reply = api.post(
            "/api/me/publish",
            profileObject("published" to true, "preview_version" to version),
        )
        session.replaceMe(reply)
    } catch (e: ApiError) {
        // On 412 the preview is reloaded before the error is rethrown
        if (e.status == 412) {
            // Cleared first so the stale preview is gone even if the reload below throws.
            preview.value = null
            preview.value = api.get("/api/me/preview")
        }
        throw e
    }
    // Reached only after a successful publish, since the catch always rethrows.
    onChanged()
    showHome(page, verifyingFromContacts, contactsParent, error)
}
