/*
 * Turns typed phone numbers into a single international form, parses the server's blocked-number
 * list, reads the device address book and hosts the blocked-numbers screen. The address book is
 * read with cancellation checks, and the screen is rebuilt for each account.
 */
package kr.meltetia.app

import android.content.ContentResolver
import android.provider.ContactsContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

private const val contactEndpoint = "/api/me/contact-blocks"

// Number forms accepted for blocking; every other input normalises to null.
private val koreanMobile = Regex("010[0-9]{8}")
private val koreanInternational = Regex("\\+820?10[0-9]{8}")
private val international = Regex("\\+[1-9][0-9]{7,14}")
private val separators = Regex("[ ().\\-]")

internal fun JSONObject.contactList(): ContactList {
    val array = getJSONArray("items")
    return ContactList(
        List(array.length()) { index ->
            val item = array.getJSONObject(index)
            BlockedNumber(item.getString("id"), item.getString("last4"))
        },
        getBoolean("phone_linked"),
    )
}

internal fun contactNumber(raw: String?): String? {
    // Inputs over 64 characters are rejected before any trimming or regex work.
    if (raw == null || raw.length > 64) return null
    val trimmed = raw.trim().replace(separators, "")
    return when {
        // For example, "010-1234-5678" becomes "01012345678" and then "+821012345678".
        koreanMobile.matches(trimmed) -> "+82" + trimmed.drop(1)
        // Any "+82" input stops here, so a malformed Korean number is rejected rather than
        // accepted by the general international rule; "+82010xxxxxxxx" keeps only its last ten
        // digits.
        trimmed.startsWith("+82") ->
            if (koreanInternational.matches(trimmed)) "+82" + trimmed.takeLast(10) else null
        international.matches(trimmed) -> trimmed
        else -> null
    }
}

internal suspend fun readAddressBook(resolver: ContentResolver): AddressBook {
    val book = AddressBook()
    resolver.query(
        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        arrayOf(
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
        ),
        null,
        null,
        null,
    ).use { cursor ->
        check(cursor != null) { "연락처를 읽을 수 없어요." }
        while (cursor.moveToNext()) {
            // Checked on every row, so cancelling stops a large address-book read promptly.
            coroutineContext.ensureActive()
            book.add(cursor.getString(0), cursor.getString(1))
        }
    }
    return book
}

@Composable
@Suppress("ktlint:standard:function-naming")
fun ContactBlocks(api: Api, onVerify: () -> Unit) {
    // Keying on both values discards remembered screen state whenever the api or its account scope
    // changes.
    key(api, api.accountScope) {
        ContactBlocksForAccount(api, onVerify)
    }
}
