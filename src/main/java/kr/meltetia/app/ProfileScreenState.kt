// Lifted state helpers of the profile screen, shared by ProfileScreenHelpers.kt, ProfileScreenActions.kt and the profile action files.
package kr.meltetia.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal fun setPage(page: MutableState<String>, value: String) {
    page.value = value
}

internal fun setError(error: MutableState<String>, value: String) {
    error.value = value
}

internal fun setGalleryPhotoId(galleryPhotoId: MutableState<Long?>, id: Long?) {
    galleryPhotoId.value = id
}

internal fun isBusy(busy: MutableState<Boolean>): Boolean = busy.value

// Back to the home page with the navigation flags and the error cleared (home() in ProfileScreenPages.kt).
internal fun showHome(
    page: MutableState<String>,
    verifyingFromContacts: MutableState<Boolean>,
    contactsParent: MutableState<String>,
    error: MutableState<String>,
) {
    page.value = "home"
    verifyingFromContacts.value = false
    contactsParent.value = "home"
    error.value = ""
}

// Runs one background task at a time; a call made while busy is dropped and failures end up in error.
internal fun runAction(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String>, task: suspend () -> Unit) {
    if (busy.value) return
    busy.value = true
    error.value = ""
    scope.launch {
        try { task() } catch (c: CancellationException) { throw c } catch (e: Exception) { error.value = e.localizedMessage ?: "처리하지 못했어요. 다시 시도해 주세요."
        } finally { busy.value = false }
    }
}

// Flushes the draft, then fetches the card and switches to the preview page.
internal fun openPreview(
    session: ProfileDraft,
    api: Api,
    preview: MutableState<JSONObject?>,
    page: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
) {
    runAction(scope, busy, error) {
        session.flush()
        preview.value = api.get("/api/me/preview")
        page.value = "preview"
    }
}
