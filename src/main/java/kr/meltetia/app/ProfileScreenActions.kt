/*
 * Holds the photo removal, verification start and account deletion steps of a profile screen, all
 * sharing one busy flag and one error message. Each server action runs inside runAction
 * with that scope, busy and error state, and calls onChanged only after its request returns, so
 * the caller can reload. Removal has two stages: selectPhotoForRemoval stores the id, then
 * ConfirmRemovePhotoButton deletes it and clears the stored id and the preview.
 */
package kr.meltetia.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Marks a photo for the removal dialog and clears any earlier error.
internal fun selectPhotoForRemoval(id: Long, error: MutableState<String>, removePhotoId: MutableState<Long?>) {
    // Clearing first means the dialog never opens showing an error from an earlier action.
    error.value = ""
    removePhotoId.value = id
}

internal fun launchVerification(
    api: Api,
    session: ProfileDraft,
    onChanged: () -> Unit,
    verified: Boolean,
    context: Context,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // startVerification calls onChanged only after its requests return, so a request that throws
    // leaves the screen without a refresh.
    runAction(scope, busy, error) {
        startVerification(api, session, onChanged, verified, context)
    }
}

@Composable
internal fun PhotoItem(api: Api, photos: List<JSONObject>, index: Int, error: MutableState<String>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SocialPhoto(
            api,
            photos[index].getString("url"),
            "삭제할 사진",
            Modifier
                .fillMaxWidth()
                .height(136.dp)
                .clip(RoundedCornerShape(12.dp)),
            ContentScale.Fit,
        )
        Text(
            when {
                // Conditions are checked in order. Index 0 of three photos gets the first message,
                // and a lone photo at index 0 fails size > 1 and falls to the second.
                index == 0 && photos.size > 1 -> "삭제하면 다음 사진이 대표 사진이 돼요."
                photos.size == 1 -> "마지막 사진이에요. 새로 소개를 시작하려면 사진 한 장이 필요해요."
                else -> "이 사진이 내 소개 카드에서 사라져요."
            }
        )
        // The shared error is shown here, so a failed delete stays visible inside the dialog.
        if (error.value.isNotEmpty()) {
            Text(
                error.value,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

// A published profile must keep at least one photo, so its last photo cannot be removed.
@Composable
internal fun ConfirmRemovePhotoButton(
    published: Boolean,
    photos: List<JSONObject>,
    scope: CoroutineScope,
    api: Api,
    id: Long,
    removePhotoId: MutableState<Long?>,
    session: ProfileDraft,
    onChanged: () -> Unit,
    busy: MutableState<Boolean>,
    preview: MutableState<JSONObject?>,
    error: MutableState<String>,
) {
    // Example: a published profile with one photo disables the button, while an unpublished one
    // with one photo leaves it enabled.
    TextButton(
        onClick = {
            runAction(scope, busy, error) {
                // The stored id and preview are reset only after the delete returns, so a failed
                // request keeps the dialog open on the same photo.
                deletePhotoAndReload(api, id, session, onChanged, removePhotoId, preview)
            }
        },
        enabled = !busy.value && (!published || photos.size > 1),
    ) { Text("삭제") }
}

@Composable
internal fun CancelRemovePhotoButton(removePhotoId: MutableState<Long?>, busy: MutableState<Boolean>) {
    // Clearing removePhotoId dismisses without any server call, and it is disabled while
    // an action is busy.
    TextButton(
        onClick = { removePhotoId.value = null },
        enabled = !busy.value,
    ) { Text("취소") }
}

internal fun confirmAccountDeletion(
    deleteDialog: MutableState<Boolean>,
    api: Api,
    session: ProfileDraft,
    onChanged: () -> Unit,
    onLogout: () -> Unit,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // The dialog closes before the request starts. onLogout runs last, after deleteAccount and
    // onChanged have returned.
    deleteDialog.value = false
    runAction(scope, busy, error) {
        deleteAccount(api, session, onChanged, onLogout)
    }
}
