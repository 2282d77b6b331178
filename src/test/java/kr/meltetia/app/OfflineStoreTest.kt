/*
 * Checks the offline store's server-side rules by calling the demo-mode Api as different demo
 * accounts: session checks, like intents and matching, room membership and blocking, report
 * evidence, and operator restrictions. actor switches the signed-in account. status turns an
 * ApiError into its code and reports 200 for success. item finds a row by id in a list reply. The
 * store is reset before each test, and one test edits store.data directly to force a like intent's
 * deadline.
 */
package kr.meltetia.app

import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The offline store's rules, driven through Api in demo mode.
@RunWith(RobolectricTestRunner::class)
class OfflineStoreTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val store = OfflineStore.get(context)
    private val api = Api(context, isDemo = true)

    @Before fun fresh() = store.reset()

    private fun actor(id: Long) = api.signIn(JSONObject().put("token", "demo-$id").put("user_id", id))
    private fun <T> call(block: suspend Api.() -> T): T = runBlocking { api.block() }
    private fun status(block: suspend Api.() -> Any): Int = try { call(block); 200 } catch (e: ApiError) { e.status }
    /**
     * Returns null when no item in the reply has the given id.
     */
    private fun item(path: String, id: Long) = call { get(path) }.getJSONArray("items").let { items ->
        (0 until items.length()).map(items::getJSONObject).firstOrNull { it.getLong("id") == id }
    }
    private fun account(id: Long) = item("/api/demo/accounts", id)!!

    @Test fun sessionIsCheckedBeforeAnyAccountRoute() {
        // Without a session, account routes answer 401, while the demo account list stays open and
        // holds five accounts.
        assertEquals(401, status { get("/api/me") })
        assertEquals(5, call { get("/api/demo/accounts") }.getJSONArray("items").length())
        actor(1)
        assertEquals("하린", call { get("/api/me") }.getJSONObject("profile").getString("nickname"))
        assertEquals(404, status { get("/api/nothing") })
    }

    @Test fun likeMatchesOnceSettledAndFailedRequestsRollBack() {
        actor(2)
        val peer = item("/api/recommendations", 1)!!
        // Account 2 likes account 1 first, using the bio text from account 1's card as
        // expected_text.
        call { post("/api/likes/1", JSONObject().put("key", "bio").put("expected_text", peer.getString("bio"))) }
        actor(1)
        val card = item("/api/recommendations", 2)!!
        val id = UUID.randomUUID().toString()
        val like = JSONObject().put("client_id", id).put("target_id", 2).put("key", "bio").put("expected_text", card.getString("bio"))
        assertEquals("pending", call { post("/api/like-intents", like) }.getString("status"))
        // A second intent with a new client id but stale expected_text is refused with 409.
        assertEquals(409, status { post("/api/like-intents", JSONObject(like.toString()).put("client_id", UUID.randomUUID().toString()).put("expected_text", "x")) })
        // Intents are keyed by user id and client id, e.g. "1/<uuid>". A deadline of 0 makes this
        // one due.
        store.data.getJSONObject("likeIntents").getJSONObject("1/$id").put("deadline_ms", 0)
        // The failing request settled the like first; its rollback undoes that too.
        assertEquals(404, status { get("/api/nothing") })
        assertEquals("pending", store.data.getJSONObject("likeIntents").getJSONObject("1/$id").getString("status"))
        // Fetching the intent settles it now. Account 2 already liked back, so the result matches
        // and opens an active room.
        val result = call { get("/api/like-intents/$id") }
        assertTrue(result.getBoolean("matched"))
        assertTrue(item("/api/rooms", result.getLong("room_id"))!!.getBoolean("active"))
    }

    @Test fun roomsServeOnlyTheirMembersUntilABlock() {
        actor(2)
        // A non-member gets 404 rather than 403, so the room's existence stays hidden.
        assertEquals(404, status { get("/api/rooms/1/messages?latest=true") })
        actor(1)
        val sent = call { post("/api/rooms/1/messages", JSONObject().put("text", "안녕하세요").put("client_id", "c1")) }
        // Room 1 starts with two messages, so this one gets id 3.
        assertEquals(3, sent.getLong("id"))
        val reacted = call { put("/api/rooms/1/messages/2/reaction", JSONObject().put("emoji", "👍")) }
        assertEquals("👍", reacted.getJSONArray("reactions").getJSONObject(0).getString("emoji"))
        // "x" is not an accepted reaction, so it gets 422.
        assertEquals(422, status { put("/api/rooms/1/messages/2/reaction", JSONObject().put("emoji", "x")) })
        actor(5)
        assertTrue(call { post("/api/rooms/1/block") }.getBoolean("ok"))
        actor(1)
        // Once account 5 has blocked the room, account 1 can no longer post in it.
        assertEquals(403, status { post("/api/rooms/1/messages", JSONObject().put("text", "?").put("client_id", "c2")) })
        assertEquals(1, account(1).getInt("blocks"))
    }

    @Test fun reportsKeepTheirEvidenceForTheOperator() {
        actor(5)
        // 16,000 bytes at 16 kHz, half a second of audio.
        val wav = pcmToWav(ByteArray(16_000), 16_000)
        val mid = call { upload("/api/rooms/1/messages/voice?client_id=v1", wav, "voice.wav", "audio/wav") }.getLong("id")
        actor(1)
        val body = JSONObject().put("reason", "불쾌한 말").put("client_id", "r1").put("block", false)
        val id = call { post("/api/rooms/1/messages/$mid/report", body) }.getLong("id")
        // The same client id and body return the existing report instead of a new one.
        assertEquals(id, call { post("/api/rooms/1/messages/$mid/report", body) }.getLong("id"))
        // The same client id with a different reason conflicts: 409.
        assertEquals(409, status { post("/api/rooms/1/messages/$mid/report", JSONObject(body.toString()).put("reason", "다른 사유")) })
        // The sender's account and its messages go; the evidence copy stays.
        actor(5)
        call { delete("/api/me") }
        val report = item("/api/demo/reports", id)!!
        assertEquals(listOf("voice", "/api/demo/reports/$id/evidence"), listOf(report.getString("kind"), report.getString("evidence_url")))
        // The evidence bytes equal the uploaded clip even after the sender's account has been
        // deleted.
        assertTrue(wav.contentEquals(call { bytes(report.getString("evidence_url")) }))
        call { post("/api/demo/reports/$id/review") }
        assertEquals("reviewed", item("/api/demo/reports", id)!!.getString("status"))
    }

    @Test fun operatorRestrictionStopsChat() {
        assertTrue(account(1).isNull("restricted_until"))
        call { post("/api/demo/accounts/1/restrict?days=7", JSONObject().put("reason", "7일 제한")) }
        // A restriction also counts as one warning.
        assertEquals(1, account(1).getInt("warnings"))
        assertTrue(!account(1).isNull("restricted_until"))
        actor(1)
        // A restricted account is refused the room list with 403.
        assertEquals(403, status { get("/api/rooms") })
        call { post("/api/offline/admin/suspend/2", JSONObject()) }
        assertTrue(account(2).getBoolean("suspended"))
    }
}
