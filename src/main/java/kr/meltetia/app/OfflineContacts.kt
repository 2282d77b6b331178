/*
 * Emulates the contact-block API offline, keeping each user's blocked numbers in OfflineStore data
 * under HMAC keys, with only the last four digits readable. contactsRequest routes list, add,
 * import, remove and delete calls and returns JSON bytes, or null when it does not handle the path
 * or method. contactsExclude reports whether either of two users blocks the other's linked phone.
 */
package kr.meltetia.app

import android.util.Base64
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONObject

private const val contactPath = "/api/me/contact-blocks"

/**
 * Ids 1 to 99,999,999 become a zero-padded number, e.g. user 42 gives +821000000042; other ids
 * have no phone.
 */
fun offlinePhone(user: Long) =
    if (user in 1..99_999_999L) "+8210${user.toString().padStart(8, '0')}" else null

private fun OfflineStore.linkedPhone(user: Long) = (data.optJSONObject("users")
    ?.optJSONObject(user.toString())?.optBoolean("phone_linked") == true)
    .let { if (it) offlinePhone(user) else null }

/**
 * The key is created on first use and stored in data, so later hashes of the same number match the
 * stored keys.
 */
private fun OfflineStore.contactMac(): Mac {
    var key = data.optString("contactKey")
    if (key.isEmpty()) {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        key = Base64.encodeToString(bytes, Base64.NO_WRAP)
        data.put("contactKey", key)
    }
    return Mac.getInstance("HmacSHA256").apply {
        init(SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "HmacSHA256"))
    }
}

private fun Mac.keyFor(value: String) =
    Base64.encodeToString(doFinal(value.toByteArray()), Base64.NO_WRAP)

private fun JSONObject.contactMap(key: String) =
    optJSONObject(key) ?: JSONObject().also { put(key, it) }

fun OfflineStore.contactsExclude(first: Long, second: Long): Boolean {
    val blocks = data.optJSONObject("contactBlocks") ?: return false
    // An owner with any blocked numbers hides peers that have no linked phone.
    fun has(owner: Long, peer: Long): Boolean {
        val entries = blocks.optJSONObject(owner.toString()) ?: return false
        if (entries.length() == 0) return false
        val phone = linkedPhone(peer) ?: return true
        return entries.has(contactMac().keyFor(phone))
    }
    return has(first, second) || has(second, first)
}

fun OfflineStore.removeOfflineContacts(user: Long) {
    data.optJSONObject("contactBlocks")?.remove(user.toString())
    data.optJSONObject("contactRemovalReceipts")?.remove(user.toString())
}

fun OfflineStore.contactsRequest(user: Long, method: String, path: String, query: HttpUrl, body: JSONObject, raw: ByteArray): ByteArray? {
    if (path != contactPath && !path.startsWith("$contactPath/")) return null
    val id = user.toString()
    // Missing maps start out empty and detached, and only the add branch writes them back into
    // data.
    val blocks = data.optJSONObject("contactBlocks") ?: JSONObject()
    val entries = blocks.optJSONObject(id) ?: JSONObject()
    fun state(): JSONObject {
        // Entries are sorted by their last four digits, then by id, so the listing order is
        // stable.
        val items = entries.keys().asSequence().map { entries.getJSONObject(it) }
            .sortedWith(compareBy<JSONObject>({ it.getString("last4") }, { it.getString("id") })).toList()
        return JSONObject().put("items", JSONArray(items)).put("phone_linked", linkedPhone(user) != null)
    }
    fun invalid(): Nothing = throw ApiError(422, "010으로 시작하는 휴대폰 번호나 국가번호를 포함한 번호를 입력해 주세요.")
    val result = when {
        method == "GET" && path == contactPath -> state()
        method == "POST" && path in setOf(contactPath, "$contactPath/import") -> {
            val numbers = body.optJSONArray("numbers") ?: invalid()
            // Only the plain add path enforces 1 to 500 numbers, and import accepts any count.
            if (path == contactPath && numbers.length() !in 1..500) invalid()
            val normalized = LinkedHashSet<String>()
            // All numbers are normalized and deduplicated before any insert, so one invalid number
            // rejects the whole batch with nothing stored.
            for (i in 0 until numbers.length()) normalized += contactNumber(numbers.optString(i)) ?: invalid()
            var added = 0
            val mac = contactMac()
            normalized.forEach { number ->
                val key = mac.keyFor(number)
                // Numbers that are already blocked are skipped, so posting two numbers where one
                // exists gives an added_count of 1.
                if (!entries.has(key)) {
                    entries.put(key, JSONObject().put("id", UUID.randomUUID().toString().replace("-", "")).put("last4", number.takeLast(4)))
                    added++
                }
            }
            data.put("contactBlocks", blocks.put(id, entries))
            state().put("added_count", added)
        }
        method == "POST" && path == "$contactPath/remove-number" -> {
            val number = contactNumber(body.optString("number")) ?: invalid()
            val mac = contactMac()
            val requestId = body.optString("request_id")
            val receipts = data.contactMap("contactRemovalReceipts").contactMap(id)
            // The receipt key hashes the request id together with the number, so reusing a request
            // id for another number makes a separate receipt.
            val receiptId = mac.keyFor("remove/$requestId/$number")
            val now = System.currentTimeMillis()
            receipts.keys().asSequence().filter { receipts.getJSONObject(it).getLong("expires") <= now }.toList().forEach(receipts::remove)
            // A repeated request_id replays the first result for a day.
            val receipt = if (requestId.isNotEmpty()) receipts.optJSONObject(receiptId) else null
            // Without a request id or a live receipt, the number is really removed, and the result
            // says whether it was present.
            val removed = receipt?.getBoolean("removed") ?: (entries.remove(mac.keyFor(number)) != null)
            if (requestId.isNotEmpty() && receipt == null) receipts.put(receiptId, JSONObject().put("removed", removed).put("expires", now + 24L * 60 * 60 * 1000))
            state().put("removed", removed)
        }
        method == "DELETE" && path.startsWith("$contactPath/") -> {
            // The last path segment is matched against the entry's random id, not its hash, and an
            // unknown id leaves the list unchanged.
            val target = path.substringAfterLast('/')
            entries.keys().asSequence().firstOrNull { entries.getJSONObject(it).getString("id") == target }?.let(entries::remove)
            state()
        }
        else -> return null
    }
    return result.toString().toByteArray()
}
