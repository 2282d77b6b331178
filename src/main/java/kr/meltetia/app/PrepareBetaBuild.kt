/*
 * Context extension that passes this context, origin and build to BetaApk.prepare.
 */
package kr.meltetia.app

import android.content.Context

suspend fun Context.prepareBetaBuild(origin: String, build: BetaBuild) {
    BetaApk.prepare(this, origin, build)
}
