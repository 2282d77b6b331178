/*
 * Starts identity verification. In demo mode it finishes at once and reloads the draft. Otherwise
 * it stores the pending id and opens the returned address in an external activity.
 */
package kr.meltetia.app

import android.content.Context
import android.content.Intent
import android.net.Uri

internal suspend fun startVerification(
    api: Api,
    session: ProfileDraft,
    onChanged: () -> Unit,
    verified: Boolean,
    context: Context,
) {
    val start = api.post("/api/verification/start")
    // Demo mode skips the external step and finishes with the same id right away, so onChanged
    // runs only on this branch.
    if (api.isDemo) {
        api.post("/api/verification/finish", profileObject("id" to start.getString("id")))
        session.reload()
        onChanged()
    } else {
        val url = Uri.parse(start.getString("url"))
        // Anything other than an https address with a host throws IllegalArgumentException before
        // any session state changes.
        require(url.scheme == "https" && !url.host.isNullOrBlank()) { "인증 주소를 확인할 수 없어요." }
        // The id and the verified flag are saved on the session before the activity launches.
        session.verificationId = start.getString("id")
        session.pendingPhoneVerification = verified
        context.startActivity(Intent(Intent.ACTION_VIEW, url))
    }
}
