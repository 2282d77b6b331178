/*
 * Suspending bridge to closePreviousView; a null app throws NullPointerException first.
 */
package kr.meltetia.app

import android.content.Context

internal suspend fun closePreviousViewSuspend(app: Context?, api: Api, key: String, roomId: Long, id: Long) {
    closePreviousView(app!!, api, key, roomId, id)
}
