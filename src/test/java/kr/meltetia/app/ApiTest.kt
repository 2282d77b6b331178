/*
 * Checks Api's network behaviour under Robolectric against a MockWebServer that starts when the
 * test object is built, with api's baseUrl pointed at it. reply queues canned responses, and the
 * server hands them out in the order they were queued, so within a test the reply calls must
 * follow the order of the requests. signedIn stores a session through the same signIn call that a
 * successful login uses. Each test shuts the server down in stop. Some tests also shut it down
 * early to make the next request fail to connect.
 */
package kr.meltetia.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Api's network paths against a local server.
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The server must be started before api is built, because api's baseUrl is taken from
     * server.url.
     */
    private val server = MockWebServer().apply { start() }
    private val api = Api(context).apply { baseUrl = server.url("/").toString() }
    @After fun stop() = server.shutdown()

    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))
    /**
     * User id 7 matters later: it comes back as the string "7" and as the suffix of expiredOwner.
     */
    private fun signedIn(token: String = "t1") = api.signIn(JSONObject().put("token", token).put("user_id", 7))

    @Test fun loginAndRegisterReportStatusesAndSignInOnSuccess() = runBlocking {
        // The three replies go, in order, to the login, the first register and the second
        // register.
        reply(401, """{"detail":"x"}"""); reply(409, "{}"); reply(200, """{"token":"t1","user_id":7}""")
        val refused = api.login("mina", "password1")
        // A refused login returns a result, not an exception; for 401 the message text is the same
        // whatever the isLocalBuild flag is.
        assertEquals(401 to authMessage(401, true), refused.status to refused.message)
        assertEquals(409, api.register("mina", "password1").status)
        assertTrue(api.register("mina", "password1").ok)
        // The numeric user_id 7 from the response is stored as the string "7".
        assertEquals("t1" to "7", api.token to api.userId)
        // takeRequest returns the earliest recorded request, which is the login, so this checks
        // the login name in the first body.
        assertEquals("mina", JSONObject(server.takeRequest().body.readUtf8()).getString("login"))
        server.shutdown()
        // With the server down, login reports status -1 instead of throwing.
        assertEquals(-1, api.login("mina", "password1").status)
    }

    @Test fun a401ForTheCurrentTokenExpiresTheSession() {
        signedIn(); reply(401, "{}")
        assertThrows(ApiError::class.java) { runBlocking { api.get("/api/me") } }
        // The expired session clears the token to an empty string and records its owner as baseUrl
        // and user id joined by "|".
        assertEquals("" to "${api.baseUrl}|7", api.token to api.expiredOwner)
    }

    /**
     * Polls the stored logout receipt up to 50 times, 100 ms apart (about 5 s). It returns once
     * the receipt is null (confirmed) or starts with "unconfirmed:", and fails otherwise.
     */
    private fun settledReceipt(): String? {
        repeat(50) {
            val receipt = context.getSharedPreferences("meltetia", 0).getString("logoutReceipt", null)
            if (receipt == null || receipt.startsWith("unconfirmed:")) return receipt
            Thread.sleep(100)
        }
        error("logout did not settle")
    }

    @Test fun logoutIsConfirmedByTheServerElseTheNoticeShows() {
        signedIn(); reply(200, """{"ok":true}"""); api.logout()
        assertEquals("Bearer t1", server.takeRequest().getHeader("Authorization"))
        assertNull(settledReceipt())
        // After a 500, the receipt stays marked unconfirmed. observeUnconfirmedLogout then reports
        // true to its callback, and the function it returns is called straight away.
        signedIn(); reply(500, "{}"); api.logout()
        settledReceipt()
        var notice = false
        api.observeUnconfirmedLogout { notice = it }()
        assertTrue(notice)
    }

    @Test fun reconnectNeedsTheServersProofAndMovesTheAccount() {
        signedIn("t1")
        // Both sides key their proofs with the SHA-256 of the current token "t1". Each proof is
        // the hex HMAC-SHA256 of "meltetia/reconnect/<side>/<nonce>".
        val key = MessageDigest.getInstance("SHA-256").digest("t1".toByteArray())
        fun proof(side: String, nonce: String) = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal("meltetia/reconnect/$side/$nonce".toByteArray()).joinToString("") { "%02x".format(it) }
        }
        val moved = MockWebServer()
        // The moved server answers a login with token t2. To any other request it returns the
        // server proof only when the client's proof for the same nonce is correct, and an empty
        // proof otherwise.
        moved.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = JSONObject(request.body.readUtf8())
                val nonce = body.optString("nonce")
                return MockResponse().setBody((if (request.path == "/api/auth/login") JSONObject("""{"token":"t2","user_id":7,"local_scope":"s-1"}""")
                else JSONObject().put("proof", if (body.getString("proof") == proof("client", nonce)) proof("server", nonce) else "")).toString())
            }
        }
        val origin = moved.url("/").toString().trimEnd('/')
        runBlocking { api.reconnectLocal(origin, "mina", "password1") }
        // A verified reconnect moves baseUrl to the new origin and replaces the session with t2.
        assertEquals(origin to "t2", api.baseUrl to api.token)
        // The server knows only the old token's key now, so its proof no longer matches.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { api.reconnectLocal(origin, "mina", "password1") } }
        moved.shutdown()
    }

    @Test fun anAddressWithAPathIsRefusedAndTheSameOriginKeepsTheSession() {
        signedIn()
        // An address with a path is refused with IllegalArgumentException. Setting the same origin
        // again leaves the stored token in place.
        assertThrows(IllegalArgumentException::class.java) { api.baseUrl = server.url("/api").toString() }
        api.baseUrl = server.url("/").toString()
        assertEquals("t1", api.token)
    }
}
