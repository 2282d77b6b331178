/*
 * Deletes the account on the server, clears the draft, then signals change and logout.
 */
package kr.meltetia.app

suspend fun deleteAccount(
    api: Api,
    session: ProfileDraft,
    onChanged: () -> Unit,
    onLogout: () -> Unit,
) {
    api.delete("/api/me")
    session.clear()
    onChanged()
    onLogout()
}
