/*
 * Helpers for a profile editing screen: choosing where the flow goes after a step, clearing the
 * error and notifying, and drawing one row of the photo list. Screen state is shared through
 * MutableState holders passed in by the caller: page, busy, error, preview, galleryPhotoId and
 * removePhotoId. Photo actions run through runAction with the shared scope, busy and error. Every
 * button in the row is disabled while isBusy(busy) reports true.
 */
package kr.meltetia.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Goes to the next step if there is one; otherwise opens the preview once the profile
// is verified and approved, or sends the user to verification.
private fun continueProfile(
    nextStep: ProfileStep?,
    verified: Boolean,
    approved: Boolean,
    page: MutableState<String>,
    session: ProfileDraft,
    api: Api,
    preview: MutableState<JSONObject?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // A non-null next step always wins, even when the profile is already verified and approved.
    if (nextStep != null) {
        setPage(page, nextStep.page)
    } else {
        if (verified && approved) {
            // Both flags must be true; if either is false the flow falls through to the verify
            // page.
            openPreview(session, api, preview, page, scope, busy, error)
            // The return keeps setPage to verify from running after the preview has been opened.
            return
        }
        setPage(page, "verify")
    }
}

/**
 * Empties the error text before calling onChanged, so a message left by an earlier action is not
 * shown with the refreshed data.
 */
private fun clearErrorAndNotify(error: MutableState<String>, onChanged: () -> Unit) {
    setError(error, "")
    onChanged()
}

/**
 * One photo entry: a tappable thumbnail that opens the gallery at this photo id, the title, a
 * main-photo button, and a delete button.
 */
@Composable
internal fun PhotoRow(
    api: Api,
    title: String,
    position: Int,
    photo: JSONObject,
    id: Long,
    index: Int,
    published: Boolean,
    photos: List<JSONObject>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    session: ProfileDraft,
    onChanged: () -> Unit,
    preview: MutableState<JSONObject?>,
    galleryPhotoId: MutableState<Long?>,
    removePhotoId: MutableState<Long?>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The thumbnail is a Button role with a spoken click label, and tapping it only records
        // the id in galleryPhotoId.
        SocialPhoto(api, photo.getString("url"), title, Modifier.size(88.dp, 105.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .clickable(
                                role = Role.Button,
                                onClickLabel = "사진 크게 보기",
                                onClick = { setGalleryPhotoId(galleryPhotoId, id) },
                            ))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            // Index 0 is treated as the main photo and is drawn in socialPlum; every other photo
            // is drawn in socialInk.
            Text(
                title,
                color = if (index == 0) socialPlum else socialInk,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // The main-photo button is not drawn for index 0, since that photo is already the main
            // one.
            if (index > 0) {
                OutlinedButton(
                    onClick = {
                        runAction(scope, busy, error) {
                            // Drops the stored preview because it was built before the main photo
                            // changed.
                            setPrimaryPhoto(api, id, session, onChanged, preview)
                        }
                    },
                    enabled = !isBusy(busy),
                    modifier = Modifier.semantics { stateDescription = "사진 $position" },
                ) { Text("대표 사진으로 설정") }
            }
            // When the profile is published, its last photo cannot be deleted. For example, a
            // published profile with one photo has this button disabled, while an unpublished
            // profile with one photo keeps it enabled.
            TextButton(
                onClick = { selectPhotoForRemoval(id, error, removePhotoId) },
                enabled = !isBusy(busy) &&
                    (!published || photos.size > 1),
            ) {
                Text("사진 $position 삭제")
            }
        }
    }
}
