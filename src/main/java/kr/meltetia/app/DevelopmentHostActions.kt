/*
 * DevelopmentHost's actor switch and demo entry, lifted out so they take the host's state holders.
 */
package kr.meltetia.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Clears the three session-side keys, then either stores token "demo-<id>" and userId for an id (3
 * gives demo-3 and 3) or removes both when id is null.
 */
private fun developmentHostSetActor(auth: SharedPreferences, mode: SharedPreferences, uidState: MutableState<String>, id: Long?, register: Boolean) {
    auth.edit()
        .remove("expiredSessionOwner")
        .remove("draftOrigin")
        .remove("logoutReceipt")
        .apply {
            // This apply is Kotlin's scope function on the editor, not Editor.apply, so these
            // writes are saved by the synchronous commit below.
            if (id == null) remove("token").remove("userId") else putString("token", "demo-$id").putString("userId", id.toString())
        }
        .commit()
    uidState.value = id?.toString().orEmpty()
    mode.edit().putBoolean("register", register).commit()
}

/**
 * Deactivates the Api before the credentials change. A null id switches to registration mode, and
 * the epoch bump gives anything keyed on it a new value.
 */
internal fun developmentHostSelect(api: Api, auth: SharedPreferences, mode: SharedPreferences, uidState: MutableState<String>, menuState: MutableState<Boolean>, errorState: MutableState<String>, epochState: MutableIntState, id: Long?) {
    api.deactivate()
    developmentHostSetActor(auth, mode, uidState, id, register = id == null)
    menuState.value = false
    errorState.value = ""
    epochState.intValue += 1
}

internal fun developmentHostEnter(mode: SharedPreferences, api: Api, auth: SharedPreferences, uidState: MutableState<String>, demoState: MutableState<Boolean>) {
    // Only the first entry seeds actor 1. The started flag keeps later entries from overwriting an
    // actor chosen since then.
    if (!mode.getBoolean("started", false)) {
        developmentHostSetActor(auth, mode, uidState, 1, register = false)
        mode.edit().putBoolean("started", true).commit()
    }
    api.deactivate()
    mode.edit().putBoolean("offline", true).commit()
    demoState.value = true
}
