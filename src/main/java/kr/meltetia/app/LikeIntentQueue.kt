/*
 * Persists per-user like receipts in SharedPreferences and mirrors pending likes as Compose state
 * lists. Creation ids are keyed by a fingerprint and reused until cleared, so retries of one
 * submission share an id. Cancel receipts keep their first request time and are listed oldest
 * first. pending turns a server payload into a QueuedLike, replacing any entry with the same
 * client id.
 */
package kr.meltetia.app

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.UUID
import org.json.JSONObject

class LikeIntentQueue(context: Context, api: Api) {
    private val prefs = context.getSharedPreferences(api.prefName("like-intent-receipts"), Context.MODE_PRIVATE)
    // Key prefix that scopes stored receipts to this origin and user.
    private val owner = "${api.draftOrigin}|${api.userId}|"

    val active = mutableStateListOf<QueuedLike>()
    val cancelling = mutableStateListOf<String>()

    private fun creationKey(fingerprint: String) = owner + "create:" + fingerprint

    private fun cancelKey(id: String) = owner + "cancel:" + id

    /**
     * Returns the stored id for this fingerprint, or stores a new UUID and returns it, so repeated
     * calls give the same id until clearCreation.
     */
    fun creationId(fingerprint: String): String {
        val key = creationKey(fingerprint)
        return prefs.getString(key, null) ?: UUID.randomUUID().toString()
            .also { prefs.edit().putString(key, it).apply() }
    }

    fun clearCreation(fingerprint: String) {
        prefs.edit().remove(creationKey(fingerprint)).apply()
    }

    fun unsettledCreations(): Map<String, String> {
        val prefix = owner + "create:"
        return prefs.all.mapNotNull { (key, value) ->
            if (key.startsWith(prefix)) (value as? String)?.let { key.removePrefix(prefix) to it } else null
        }.toMap()
    }

    fun rememberCancel(id: String) {
        // Only the first call writes a timestamp, so a receipt keeps the time of its earliest
        // cancel request.
        if (!prefs.contains(cancelKey(id))) prefs.edit().putLong(cancelKey(id), System.currentTimeMillis()).apply()
    }

    /**
     * Gives the most recently recorded cancel, or null when none are stored.
     */
    fun lastCancel() = cancelReceipts().lastOrNull()

    fun cancelReceipts(): List<String> {
        val prefix = owner + "cancel:"
        // A value that is not a Long sorts as 0, placing it first.
        return prefs.all.filterKeys { it.startsWith(prefix) }
            .mapValues { it.value as? Long ?: 0L }
            .entries
            .sortedBy { it.value }
            .map { it.key.removePrefix(prefix) }
    }

    fun finishCancel(id: String) {
        prefs.edit().remove(cancelKey(id)).apply()
    }

    fun remove(id: String) {
        active.removeAll { it.id == id }
    }

    fun pending(data: JSONObject) {
        // Payloads with any other status, or none, leave the list unchanged.
        if (data.optString("status") != "pending") return
        val id = data.getString("client_id")
        val i = active.indexOfFirst { it.id == id }
        // expiresLocally uses the elapsed-realtime clock with remaining_ms clamped to 0..8000, so
        // 12000 remaining gives now plus 8000, and a negative value gives now.
        val item = QueuedLike(
            id = id,
            target = data.getLong("target_id"),
            key = data.optString("key"),
            nickname = if (data.isNull("peer_name")) "" else data.getString("peer_name"),
            deadline = data.getLong("deadline_ms"),
            expiresLocally = SystemClock.elapsedRealtime() +
                data.getLong("remaining_ms").coerceIn(0, 8_000),
        )
        // An id already queued is replaced in place, keeping its position; a new id is appended.
        if (i >= 0) active[i] = item else active += item
    }
}
