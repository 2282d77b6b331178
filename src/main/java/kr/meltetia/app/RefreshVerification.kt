/*
 * Refreshes the draft's verification state, then tells the caller something changed.
 */
package kr.meltetia.app

suspend fun refreshVerification(session: ProfileDraft, onChanged: () -> Unit) {
    session.refreshVerification()
    onChanged()
}
