/*
 * Drives MainActivity through Compose UI tests in the offline demo, and plays the other side by
 * calling the same offline store through a demo-mode Api or by editing its JSON directly. Each
 * test starts from a reset store. The helpers wait up to 15 seconds for text before acting, and
 * every direct edit of store.data is wrapped in synchronized(store). The last two tests skip the
 * screens: they call LikeIntentQueue and undoAndRefresh themselves, with hand-built Compose state
 * holders.
 */
package kr.meltetia.app

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The discovery card, likes and passes, card safety and meeting preferences, driven through MainActivity in the demo (하린).
@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter rather than a stored value, so it reads rule.activity only when used, after the
     * rule has launched the activity.
     */
    private val store get() = OfflineStore.get(rule.activity)
    /**
     * Lazy for the same reason. Calls made through call{} act as whichever account was last signed
     * in on this instance.
     */
    private val api by lazy { Api(rule.activity, isDemo = true) }

    @Before fun fresh() = store.reset()

    /**
     * With substring matching, a fragment of a longer label counts as shown.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * waitUntil throws if the text has not appeared within 15 seconds, and that fails the test.
     */
    private fun see(text: String) = rule.waitUntil(15_000) { shown(text) }
    private fun tap(text: String) {
        see(text)
        // A failed scroll is ignored, because nodes outside a scrollable container cannot be
        // scrolled to. The click needs exactly one clickable node whose whole text matches.
        rule.onNode(hasText(text) and hasClickAction()).apply { runCatching { performScrollTo() } }.performClick()
    }
    /**
     * Runs a suspend Api method to completion on the test thread.
     */
    private fun <T> call(block: suspend Api.() -> T): T = runBlocking { api.block() }
    /**
     * Users are keyed by their id as a string inside the "users" object.
     */
    private fun user(id: Long) = store.data.getJSONObject("users").getJSONObject("$id")
    private fun enter() { tap("오프라인 시연"); see("도윤, 23세") }

    @Test fun cardPhotosPassUndoLikeCancelRecheckAndMatch() {
        // 도윤 already liked 하린's answer and shows two photos.
        api.signIn(JSONObject().put("token", "demo-2").put("user_id", 2))
        // Signed in as account 2, this likes an answer of account 1. expected_text has to equal
        // the current answer text, because a mismatch is refused with 409 (see OfflineStoreTest).
        call { post("/api/likes/1", JSONObject().put("key", "alone").put("expected_text", "혼자 충전하는 시간이 꼭 필요해요")) }
        // Appends a second photo to account 2, so the card's photo counter reads 1 / 2.
        synchronized(store) { user(2).getJSONArray("photos").put(JSONObject().put("id", 1).put("url", "/api/photos/1")) }
        enter()
        see("“새로 찾은 산책길 끝에")
        tap("사진 1 / 2"); see("도윤의 사진"); tap("다음"); see("2 / 2")
        rule.onNodeWithContentDescription("사진 닫기").performClick()
        // After the viewer closes, the card's counter stays on photo 2, so the position reached in
        // the viewer carries back to the card.
        see("사진 2 / 2")

        // Passing moves the feed on to the next candidate.
        tap("다른 응답"); see("민재, 24세")
        tap("지나간 소개 다시 보기"); see("지나간 소개를 다시 가져왔어요."); see("도윤, 23세")

        // The shown card changes on the server; coming back to the app marks it.
        synchronized(store) { user(2).getJSONObject("profile").put("bio", "바뀐 소개") }
        // Dropping to STARTED and returning to RESUMED runs the pause and resume path that
        // rechecks the shown card against the server.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        see("상대가 소개 내용을 바꿨어요.")

        tap("큰 틀만 정하고 맞춰 가요")
        // Matched by substring because the button's label carries more text than this phrase.
        rule.onNode(hasText("호감 보내기", substring = true) and hasClickAction()).performClick()
        // The like is held as a pending intent with a deadline instead of going out at once.
        see("호감을 보낼 예정이에요"); see("도윤님, 약속과 계획")
        tap("취소"); see("호감을 취소했어요."); see("도윤, 23세")
        // The choice is kept, so the like can go again; once it settles the match opens the chat.
        rule.onNode(hasText("호감 보내기", substring = true) and hasClickAction()).performClick()
        see("호감을 보낼 예정이에요")
        // A deadline_ms of 0 makes every stored intent due now. Account 2 already liked back, so
        // settling this one forms a match.
        synchronized(store) { store.data.getJSONObject("likeIntents").let { all -> all.keys().forEach { all.getJSONObject(it).put("deadline_ms", 0) } } }
        see("서로 호감이 닿았어요")
        tap("대화 열기"); see("메시지 입력")
    }

    @Test fun reportNeedsAReasonThenBlockEndsTheCard() {
        enter()
        tap("⋯"); tap("신고"); see("도윤님 신고")
        tap("신고하기"); see("신고 사유를 1자에서 1000자까지 입력해 주세요.")
        // Only one text field is on screen, so hasSetTextAction alone finds it.
        rule.onNode(hasSetTextAction()).performTextReplacement("불쾌한 사진을 보냈어요")
        tap("신고하기"); see("신고를 접수했어요")
        tap("차단하기"); see("차단했어요. 서로 다시 소개되지 않아요."); see("민재, 24세")
    }

    @Test fun preferencesApplyToTheFeedAndAConflictShowsTheReview() {
        enter()
        see("남성 · 만 19~99세 · 전 지역")
        tap("만남 조건"); tap("지역 선택"); tap("부산"); tap("조건 적용")
        // No demo candidate fits Busan, so the feed is left empty.
        see("남성 · 만 19~99세 · 부산"); see("지금은 소개할 사람이 없어요")
        tap("만남 조건"); see("지역 선택")
        // Changes seek_regions on the server while the preferences sheet is open. Applying a
        // different region afterwards collides with that edit, and the review screen appears.
        call { put("/api/me/profile", JSONObject().put("seek_regions", JSONArray(listOf("대구")))) }
        tap("지역 선택"); tap("서울"); tap("조건 적용")
        see("다른 곳에서 바뀐 내용이 있어요")
    }

    @Test fun likeQueueReusesCreationIdsAndReplacesPendingLikesInPlace() {
        val likes = LikeIntentQueue(rule.activity, api)
        // A creation id stays the same for a key until clearCreation, and unsettledCreations maps
        // each key to its id.
        val id = likes.creationId("f")
        assertEquals(id, likes.creationId("f"))
        assertEquals(mapOf("f" to id), likes.unsettledCreations())
        likes.clearCreation("f")
        assertTrue(likes.creationId("f") != id)
        // Every reply shares client_id "a" and the same deadline, so only status and peer_name
        // differ between the three calls.
        fun reply(status: String, name: Any) = JSONObject().put("status", status).put("client_id", "a").put("target_id", 2)
            .put("key", "bio").put("peer_name", name).put("deadline_ms", 9).put("remaining_ms", 60_000)
        likes.pending(reply("pending", "도윤"))
        likes.pending(reply("confirmed", "x"))
        likes.pending(reply("pending", JSONObject.NULL))
        // After three replies for one client id, the list holds a single entry, built from the
        // last pending reply. Its JSON-null peer_name becomes an empty nickname.
        assertEquals(listOf("" to 9L), likes.active.map { it.nickname to it.deadline })
    }

    @Test fun undoRestoresTheCardWithItsVersionOnceAndDropsARunningLoad() = runBlocking {
        api.signIn(JSONObject().put("token", "demo-1").put("user_id", 1))
        // The version of the first recommended card, which the later asserts show is account 2.
        val version = api.get("/api/recommendations?limit=1").getJSONArray("items").getJSONObject(0).getString("card_version")
        // Passing account 2 returns the token that can bring the card back.
        val token = api.post("/api/passes/2").getString("undo_token")
        val candidates = mutableStateOf(emptyList<SocialCandidate>())
        val undo = mutableStateOf<String?>(token)
        val feedback = mutableStateOf("")
        val cardVersion = mutableStateOf("")
        // The generation starts at 4 so that the single bump to 5 made by the undo can be seen.
        val generation = mutableLongStateOf(4L)
        val revision = mutableIntStateOf(0)
        // A fresh state holder goes in for each argument, with a guard that always answers true.
        val restore = suspend { undoAndRefresh(api, token, { true }, candidates, undo, feedback, revision, mutableStateOf(""), mutableStateOf(true), cardVersion, generation) }
        restore()
        assertEquals(listOf(2L), candidates.value.map { it.id })
        assertEquals(version to 5L, cardVersion.value to generation.longValue)
        // The restored card carries its original version, so the availability check finds nothing
        // changed.
        assertEquals(false, api.get("/api/recommendations/2/availability?card_version=$version").getBoolean("changed"))
        restore()
        // Reusing the same token is refused. The refusal shows up in feedback, and revision ends
        // at 1.
        assertEquals("지금은 이 소개를 다시 볼 수 없어요." to 1, feedback.value to revision.intValue)
    }
}
