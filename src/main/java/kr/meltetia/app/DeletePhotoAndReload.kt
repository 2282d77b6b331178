/*
 * Deletes one photo on the server, clears the pending removal id and cached preview, reloads the
 * draft, then notifies the caller.
 */
package kr.meltetia.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun deletePhotoAndReload(
    api: Api,
    id: Long,
    session: ProfileDraft,
    onChanged: () -> Unit,
    removePhotoId: MutableState<Long?>,
    preview: MutableState<JSONObject?>,
) {
    api.delete("/api/me/photos/$id")
    removePhotoId.value = null
    preview.value = null
    session.reload()
    onChanged()
}
