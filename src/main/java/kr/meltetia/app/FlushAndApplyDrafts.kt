/*
 * Flushes pending draft edits, applies text drafts only when the profile isn't published, then
 * returns home and notifies the caller.
 */
package kr.meltetia.app

import androidx.compose.runtime.MutableState

suspend fun flushAndApplyDrafts(
    session: ProfileDraft,
    published: Boolean,
    onChanged: () -> Unit,
    page: MutableState<String>,
    verifyingFromContacts: MutableState<Boolean>,
    contactsParent: MutableState<String>,
    error: MutableState<String>,
) {
    session.flush()
    if (!published) session.applyTextDrafts()
    showHome(page, verifyingFromContacts, contactsParent, error)
    onChanged()
}
