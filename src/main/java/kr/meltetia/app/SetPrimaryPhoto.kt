/*
 * Marks one photo as primary on the server, then drops the cached preview and reloads the draft.
 */
package kr.meltetia.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun setPrimaryPhoto(
    api: Api,
    id: Long,
    session: ProfileDraft,
    onChanged: () -> Unit,
    preview: MutableState<JSONObject?>,
) {
    api.post("/api/me/photos/$id/primary")
    preview.value = null
    session.reload()
    onChanged()
}
