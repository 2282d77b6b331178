/*
 * Tracks, for one account, whether the summary endpoint reports new connections and which rooms
 * were marked opened. markOpened bumps revision, which restarts polling. refresh writes hasNew
 * only when its revision still matches, so a stale poll cannot overwrite the state after an open.
 */
package kr.meltetia.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException

class ConnectionBadgeState(private val api: Api) {
    private val owner = api.userId
    private val origin = api.baseUrl
    private val bearer = api.token
    private val openedRooms = linkedSetOf<Long>()

    var hasNew by mutableStateOf(false)
        private set
    var revision by mutableIntStateOf(0)
        private set

    // True while the api still belongs to the account this state was created for.
    private fun sameSession() =
        bearer.isNotEmpty() && api.userId == owner && api.baseUrl == origin && api.token == bearer

    /**
     * On a 401 or 403 failure the badge is cleared; other failures keep the last value.
     */
    suspend fun refresh(expectedRevision: Int) {
        if (!sameSession()) return
        socialAttempt {
            api.get("/api/connections/summary").getBoolean("has_new")
        }.onSuccess { value ->
            if (sameSession() && expectedRevision == revision) hasNew = value
        }.onFailure { failure ->
            if (
                sameSession() &&
                expectedRevision == revision &&
                failure is ApiError &&
                failure.status in listOf(401, 403)
            ) hasNew = false
        }
    }

    suspend fun markOpened(roomId: Long) {
        // Thrown before and after the request, so a call that outlives an account switch ends as
        // cancellation and does not record the room.
        if (!sameSession()) throw CancellationException("계정이 변경됐어요.")
        if (roomId in openedRooms) return
        api.post("/api/rooms/$roomId/opened")
        if (!sameSession()) throw CancellationException("계정이 변경됐어요.")
        openedRooms += roomId
        revision += 1
    }
}
