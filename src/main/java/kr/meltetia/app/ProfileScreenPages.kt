/*
 * Renders the profile screen's navigation over a ProfileDraft session, which is rebuilt whenever
 * the api, seeds or onChanged change. The string page switches between home, verify, contacts and
 * preview, while contactsParent and verifyingFromContacts record where back should return. Saving,
 * previewing and verification re-checks all go through runAction, so only one network task runs at
 * a time and its failure text lands in error.
 */
package kr.meltetia.app

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun ProfileScreen(api: Api, seedMe: JSONObject?, seedAgreements: JSONArray?, openAgreementId: Long, onChanged: () -> Unit, onAdmin: (() -> Unit)?, onLogout: () -> Unit) {
    val owner = LocalLifecycleOwner.current
    val context = LocalContext.current
    val session = remember(api, seedMe, seedAgreements, onChanged) {
        ProfileDraft(api, context, seedMe!!)
    }
    var draft by remember(session) { mutableStateOf(session) }
    val scope = rememberCoroutineScope()

    var page by remember { mutableStateOf("home") }
    var verifyingFromContacts by remember { mutableStateOf(false) }
    var contactsParent by remember { mutableStateOf("home") }
    var error by remember { mutableStateOf("") }
    var retry by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var deleteDialog by remember { mutableStateOf(false) }
    var preview by remember { mutableStateOf<JSONObject?>(null) }
    var galleryPhotoId by remember { mutableStateOf<Long?>(null) }
    var removePhotoId by remember { mutableStateOf<Long?>(null) }

    // Runs one background task at a time; failures end up in the error message.
    fun runAction(task: suspend () -> Unit) {
        // A call made while busy is dropped, not queued.
        if (busy) return; busy = true; error = ""
        scope.launch {
            // Cancellation is rethrown so leaving composition is not shown as an error.
            try { task() } catch (c: CancellationException) { throw c } catch (e: Exception) { error = e.localizedMessage ?: "처리하지 못했어요. 다시 시도해 주세요."
            } finally { busy = false }
        }
    }
    fun logout() {
        api.logout()
        onLogout()
    }

    // Re-checks a pending phone verification whenever the screen resumes.
    DisposableEffect(owner, session) {
        val observer = LifecycleEventObserver { _, event ->
            val needsPhoneVerification = !session.me.optBoolean("verified") || (session.me.has("phone_linked") && !session.me.optBoolean("phone_linked"))
            if (event == Lifecycle.Event.ON_RESUME && needsPhoneVerification && session.verificationId != null) runAction { session.refreshVerification(); onChanged() }
        }
        owner.lifecycle.addObserver(observer)
        // The keys re-register the observer for each new session, and removing it keeps an old one
        // from outliving the screen.
        onDispose { owner.lifecycle.removeObserver(observer) }
    }

    fun home() {
        page = "home"
        verifyingFromContacts = false
        contactsParent = "home"
        error = ""
    }
    fun saveHome() {
        runAction {
            // Flushing first means a failed save throws before home() runs, so the user stays on
            // the page with the error.
            session.flush()
            home()
            onChanged()
        }
    }
    fun openPreview() {
        runAction {
            session.flush()
            // The page switches only after the fetch succeeds.
            preview = api.get("/api/me/preview")
            page = "preview"
        }
    }
    fun openContacts(from: String) {
        contactsParent = from
        error = ""
        page = "contacts"
    }
    fun back() {
        when {
            page == "verify" && verifyingFromContacts -> {
                verifyingFromContacts = false
                error = ""
                page = "contacts"
            }
            // Contacts opened from preview returns there, fetching the preview again if none is
            // held.
            page == "contacts" && contactsParent == "preview" -> {
                if (preview != null) { error = ""; page = "preview" } else { openPreview() }
            }
            else -> home()
        }
    }

    // On home, back is not intercepted and goes to the caller.
    BackHandler(enabled = page != "home") {
        back()
    }
}
