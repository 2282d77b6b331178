// Blocked contacts (J23) through MainActivity in the demo, the store's rules, the PC-server path and number normalisation.
package kr.meltetia.app

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The device's address book: one mobile number and one landline. */
class DeviceContacts : ContentProvider() {
    /**
     * The provider needs no setup, so onCreate reports success.
     */
    override fun onCreate() = true
    /**
     * The query ignores the URI, selection and sort. Each row has two values, number first and
     * null second, so it fits only a two-column projection.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply { addRow(arrayOf("010-1234-5678", null)); addRow(arrayOf("02-123-4567", null)) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/**
 * Registers the fake provider under ContactsContract.AUTHORITY, so the app's contact queries reach
 * it. It must be called before the screen reads contacts.
 */
private fun deviceContacts() = Robolectric.buildContentProvider(DeviceContacts::class.java).create(ContactsContract.AUTHORITY)

@RunWith(RobolectricTestRunner::class)
class ContactBlocksTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun wait(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    // Scrolling fails for nodes outside a scrollable container, so its failure is ignored before
    // the click.
    private fun SemanticsNodeInteraction.tap() { runCatching { performScrollTo() }; performClick() }
    // Waits up to 10 s for the text. It clicks the first match, since the same text can appear
    // more than once.
    private fun tap(text: String) { wait(text); rule.onAllNodesWithText(text).onFirst().tap() }
    private fun type(field: String, text: String) = rule.onNodeWithText(field).performTextReplacement(text)

    private fun open() {
        // Resetting the offline store first means every UI test starts with no blocked numbers;
        // the last wait checks that empty list.
        OfflineStore.get(rule.activity).reset()
        tap("오프라인 시연")
        tap("내 프로필")
        tap("지인 차단")
        wait("아직 등록한 번호가 없어요.")
    }

    @Test
    fun sampleBookIsBlockedAndTheListIsTheStores() {
        open()
        tap("예시 주소록으로 차단")
        wait("연락처 번호 2개를 새로 차단했어요.")
        val listed = runBlocking { Api(rule.activity, isDemo = true).get("/api/me/contact-blocks") }.contactList()
        // The sample book adds two numbers, ending 0002 and 0143 in the store's list order. Each
        // must then show as a "끝자리" row.
        assertEquals(listOf("0002", "0143"), listed.entries.map { it.last4 })
        listed.entries.forEach { wait("끝자리 ${it.last4}") }
    }

    @Test
    fun deviceContactsAreBlockedWithThePermission() {
        deviceContacts()
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.READ_CONTACTS)
        open()
        tap("연락처 전체 차단")
        // Of the provider's two numbers, only the mobile one is added. The landline 02-123-4567 is
        // skipped, just as contactNumber returns null for it.
        wait("연락처 번호 1개를 새로 차단했어요. 등록할 수 없는 번호 1개는 제외했어요.")
        wait("끝자리 5678")
    }

    @Test
    fun refusedPermissionOffersTheSettings() {
        open()
        tap("연락처 전체 차단")
        val request = shadowOf(rule.activity).lastRequestedPermission
        // Answers the last permission request as denied, which leads to the message pointing to
        // settings.
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        wait("연락처를 가져오려면 연락처 읽기 권한을 허용해 주세요.")
        wait("설정 열기")
    }

    @Test
    fun oneNumberAddedByHandAfterAMalformedOneIsRefused() {
        open()
        tap("번호를 직접 확인하고 차단")
        // "12345" is refused with the format message. The valid number entered after it is
        // registered.
        type("차단할 번호", "12345")
        tap("번호 등록")
        wait("010으로 시작하는 휴대폰 번호나 국가번호를 포함한 번호를 입력해 주세요.")
        type("차단할 번호", "010-1234-5678")
        tap("번호 등록")
        wait("번호를 등록했어요.")
        wait("끝자리 5678")
    }

    @Test
    fun removedByTheFullNumberAndByTheLastFourDigits() {
        open()
        tap("예시 주소록으로 차단")
        wait("끝자리 0143")
        tap("번호를 직접 확인하고 차단")
        type("차단할 번호", "010-5555-0143")
        tap("번호 등록")
        // The hand-entered 010-5555-0143 and the sample's 0143 entry share their last four digits,
        // so they are grouped as two.
        wait("끝자리 0143 (2개)")
        rule.onNodeWithContentDescription("끝자리 0143 번호로 해제").tap()
        // Removing by the full number +1 202-555-0143 takes out only the entry with that exact
        // number. The hand-entered 0143 stays, as the final waits show.
        type("번호 전체", "+1 202-555-0143")
        tap("차단 해제")
        wait("입력한 번호의 차단을 해제했어요.")
        rule.onNodeWithContentDescription("끝자리 0002 차단 해제").tap()
        tap("차단 해제")
        wait("끝자리 0002 번호의 차단을 해제했어요.")
        wait("등록한 번호 1개")
        wait("끝자리 0143")
    }
}

@RunWith(RobolectricTestRunner::class)
class ContactBlocksRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val path = "/api/me/contact-blocks"
    private fun numbers(vararg list: String) = JSONObject().put("numbers", JSONArray(list.toList()))

    @Test
    fun numbersNormaliseToOneInternationalForm() {
        // Surrounding spaces and punctuation are dropped, and the domestic 010 prefix becomes
        // +8210. After +82 the trunk 0 is removed, so both forms give one value.
        assertEquals("+821012345678", contactNumber(" 010-1234-5678 "))
        assertEquals("+821012345678", contactNumber("+82 010 1234 5678"))
        assertEquals("+12025550143", contactNumber("+1 (202) 555.0143"))
        // The refused inputs are null, Korean landlines in either form, a country code starting
        // with 0 and a 65-digit string.
        listOf(null, "02-123-4567", "+82 2 123 4567", "+0123456789", "0".repeat(65)).forEach { assertNull(it, contactNumber(it)) }
    }

    @Test
    fun storeRejectsABadBatchWholeAndReplaysARemoval() = runBlocking {
        OfflineStore.get(context).reset()
        val api = Api(context, isDemo = true).apply { token = "demo-1" }
        val refused = runCatching { api.post(path, numbers("010-1234-5678", "12345")) }.exceptionOrNull() as ApiError
        assertEquals(422, refused.status)
        assertEquals(0, api.get(path).getJSONArray("items").length())
        // The international and domestic forms of one number normalise alike, so only one is
        // added.
        assertEquals(1, api.post("$path/import", numbers("+821012345678", "01012345678")).getInt("added_count"))
        val remove = JSONObject().put("number", "010-1234-5678").put("request_id", "r1")
        // Repeating request_id r1 replays the earlier result, removed true. A new id r2 finds the
        // number already gone.
        assertTrue(api.post("$path/remove-number", remove).getBoolean("removed"))
        assertTrue(api.post("$path/remove-number", remove).getBoolean("removed"))
        assertFalse(api.post("$path/remove-number", remove.put("request_id", "r2")).getBoolean("removed"))
    }

    @Test
    fun importFromAnOlderPcServerAsksForAnUpdate() {
        deviceContacts()
        // A 404 from the import path is treated as an older PC server, and the notice asks for a
        // server update.
        val server = MockWebServer().apply { enqueue(MockResponse().setResponseCode(404)); start() }
        val api = Api(context).apply { baseUrl = server.url("/").toString(); token = "t" }
        val notice = mutableStateOf("")
        runBlocking { coroutineScope { importAll(api.accountScope, api, this, mutableStateOf(false), notice, mutableStateOf(false), 2, context, mutableStateOf(null)) } }
        assertEquals("서버를 최신 버전으로 업데이트한 뒤 다시 시도해 주세요.", notice.value)
        assertEquals("/api/me/contact-blocks/import", server.takeRequest().path)
        server.shutdown()
    }
}
