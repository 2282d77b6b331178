/*
 * Refreshes verification state on the session, then tells the caller through onChanged.
 */
package kr.meltetia.app

internal suspend fun refreshVerificationAndNotify(session: ProfileDraft, onChanged: () -> Unit) {
    session.refreshVerification()
    onChanged()
}
