package kr.meltetia.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The beta update from a PC origin: description, verified download and the installer.
@RunWith(RobolectricTestRunner::class)
class BetaUpdateTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * 3000 bytes where each value is its index truncated to a byte, so apk[0] is 0.
     */
    private val apk = ByteArray(3000) { it.toByte() }
    private var code = 32
    private var served = apk
    /**
     * The server starts inside its initializer, before origin and the rule's intent read its URL.
     */
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().apply {
                if (request.path == BetaApk.BUILD_PATH) setBody(BetaBuild(code.toLong(), "0.32.0", sha(apk), apk.size.toLong()).encode())
                else setBody(Buffer().write(served))
            }
        }
        start()
    }
    private val origin = server.url("/").toString().trimEnd('/')

    /**
     * The rule is built around an ActivityScenarioRule so the activity starts from the update
     * link. The lambda takes the activity out of the scenario.
     */
    @get:Rule val rule = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(
        Intent(context, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse("meltetia://update?origin=" + Uri.encode(origin)))
    )) { r -> var activity: MainActivity? = null; r.scenario.onActivity { activity = it }; activity!! }

    @After fun stop() = server.shutdown()

    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test fun theInvitationLinkOffersTheBuildAndInstallOpensTheInstaller() {
        // Package installs are allowed, so tapping install can go on to the installer.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        rule.waitUntil(5000) { rule.onAllNodesWithText("새 베타 버전이 있어요 · 0.32.0").fetchSemanticsNodes().isNotEmpty() }
        // The invitation is consumed once the offer is shown.
        assertNull(rule.activity.updateInvitation)
        rule.onNodeWithText("설치").performClick()
        rule.waitUntil(5000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val installer = shadowOf(rule.activity).nextStartedActivity
        // The installer is opened with ACTION_VIEW on a content URI under the
        // "kr.meltetia.app.beta-update" authority.
        assertEquals(Intent.ACTION_VIEW to "content://kr.meltetia.app.beta-update", installer.action to "${installer.data?.scheme}://${installer.data?.authority}")
        // The downloaded file's length matches apk's 3000 bytes.
        assertEquals(apk.size.toLong(), BetaApk.file(context).length())
    }

    @Test fun aBuildNotAboveThisAppIsNotOffered() {
        // A manifest whose version code equals this build's VERSION_CODE is not above it, so check
        // returns null.
        code = BuildConfig.VERSION_CODE
        assertNull(runBlocking { BetaApk.check(origin) })
    }

    @Test fun aFileWhoseDigestOrSizeDiffersIsRefused() {
        rule.waitUntil(5000) { rule.onAllNodesWithText("설치").fetchSemanticsNodes().isNotEmpty() }
        // First case: the first byte is changed from 0 to 9, so the digest no longer matches.
        // Second case: one extra byte is appended, so the size no longer matches. After each, the
        // downloaded file must not remain.
        for ((wrong, message) in listOf(apk.copyOf().also { it[0] = 9 } to "업데이트 파일이 올바르지 않아요. 다시 받아 주세요.", apk + 1 to "업데이트 파일의 크기가 맞지 않아요.")) {
            served = wrong
            rule.onNodeWithText("설치").performClick()
            rule.waitUntil(5000) { rule.onAllNodesWithText(message).fetchSemanticsNodes().isNotEmpty() }
            assertFalse(BetaApk.file(context).exists())
        }
    }
}
