/*
 * Uploads a normalized copy of the picked image into the draft, then clears the preview JSON,
 * reloads the draft and only then notifies the caller.
 */
package kr.meltetia.app

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun applyProfilePhoto(
    draft: ProfileDraft,
    context: Context,
    uri: Uri,
    onChanged: () -> Unit,
    preview: MutableState<JSONObject?>,
) {
    draft.uploadPhoto(normalizedPhoto(context, uri))
    preview.value = null
    draft.reload()
    onChanged()
}
