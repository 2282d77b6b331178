/*
 * Sends a report to the API with a client_id that stays the same across retries until a reply
 * passes the checks in send. send hashes the account, path, reason and optional block flag into a
 * key. ticket returns the id stored under that key or saves a new one as "millis:uuid", and
 * confirmed deletes the entry after a successful reply.
 */
package kr.meltetia.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID

/**
 * 원격 수락 응답을 받기 전에는 계정·경로·사유별 재시도 ticket을 저장하고
 * 재시도할 때 같은 client_id를 다시 보낸다.
 */
object ReportSubmission {
    /**
     * Ticket lifetime in milliseconds: 30 days is 2,592,000,000.
     */
    private const val MAX_AGE = 30L * 24L * 60L * 60L * 1000L

    @Synchronized
    private fun ticket(prefs: SharedPreferences, key: String): String {
        val now = System.currentTimeMillis()
        val edit = prefs.edit()
        var existing: String? = null
        for ((savedKey, savedValue) in prefs.all) {
            val value = savedValue as? String ?: continue
            val savedAt = value.substringBefore(':').toLongOrNull()
            // An entry is dropped if its time does not parse, lies in the future or is 30 days old
            // or more, so an expired entry for this key gets a fresh UUID.
            if (savedAt == null || now - savedAt !in 0L until MAX_AGE) {
                edit.remove(savedKey)
            } else if (key == savedKey) {
                existing = value.substringAfter(':')
            }
        }
        if (existing != null) {
            edit.apply()
            return existing
        }
        val created = UUID.randomUUID().toString()
        // commit reports a failed write, so the post is never made with an id that was not stored.
        if (!edit.putString(key, "$now:$created").commit()) {
            throw IOException("신고 접수 정보를 저장할 수 없어요.")
        }
        return created
    }

    @Synchronized
    private fun confirmed(prefs: SharedPreferences, key: String, id: String) {
        val value = prefs.getString(key, null) ?: return
        if (value.substringAfter(':') == id) prefs.edit().remove(key).apply()
    }

    suspend fun send(
        context: Context,
        api: Api,
        path: String,
        ref: String,
        reason: String,
        block: Boolean? = null,
    ): JSONObject {
        val account = api.accountScope
        val prefs = context.getSharedPreferences(api.prefName("report-retries"), Context.MODE_PRIVATE)
        // A null block adds nothing to the key, so plain, block=true and block=false reports each
        // get their own key.
        val blockSuffix = block?.let { if (it) "\u0000block=true" else "\u0000block=false" }.orEmpty()
        val key = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256")
                .digest("$account\u0000$path\u0000$reason$blockSuffix".toByteArray()),
            Base64.NO_WRAP,
        )
        val id = withContext(Dispatchers.IO) { ticket(prefs, key) }
        // The account is checked again after the IO switch; a change of account in that time stops
        // the send.
        check(api.accountScope == account && api.token.isNotEmpty()) { "로그인 계정을 다시 확인해 주세요." }
        val body = JSONObject().put("reason", reason).put("client_id", id)
            .also { if (ref.isNotEmpty()) it.put("report_ref", ref) }
        if (block != null) body.put("block", block)
        val response = api.post(path, body)
        // When block is set, a reply without a positive id or with a different blocked value
        // throws, and the ticket is kept for a retry.
        if (block != null && (response.optLong("id") <= 0L || response.opt("blocked") != block))
            throw IOException("메시지 신고 결과를 확인할 수 없어요.")
        // The entry is removed only if it still holds this id.
        confirmed(prefs, key, id)
        return response
    }
}
