/*
 * Tests the demo conversation screens through MainActivity, plus Api calls in demo mode backed by
 * OfflineStore. The store is reset when the test object is built, and the demo room between users
 * 1 and 5 is looked up then. peerSays appends a message from user 5 into that room, so it shows as
 * the peer's. UI steps wait up to 15 s for text before tapping. Direct calls use demoApi, which
 * writes a demo session before building Api. One test drives merge and ChatHistory directly to
 * check ordering, reaction revisions, the cursor and clearing the draft.
 */
package kr.meltetia.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConversationsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = OfflineStore.get(context).apply { reset() }
    /**
     * The demo room between users 1 and 5 is asserted to exist; every message path below uses it.
     */
    private val room = store.demoRoomId(1, 5)!!
    /**
     * Matches the inbox tab whose state description marks a new connection.
     */
    private val dot = SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "새 연결 있음")

    private fun shown(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    /**
     * Waits for the text as a substring. tap then clicks a node whose whole text matches, and that
     * node must be unique.
     */
    private fun waitFor(text: String) = rule.waitUntil(15_000) { shown(hasText(text, substring = true)) }
    private fun tap(text: String) = waitFor(text).also { rule.onNodeWithText(text).performClick() }
    private fun openRoom(peer: String = "준서") {
        tap("오프라인 시연")
        tap("대화")
        tap(peer)
        // The room counts as open once a text field exists.
        rule.waitUntil(15_000) { shown(hasSetTextAction()) }
    }
    private fun longPress(text: String) =
        rule.onNodeWithText(text, substring = true).performSemanticsAction(SemanticsActions.OnLongClick)
    /**
     * Store writes are made inside synchronized(store), so they are serialised with any other
     * block that locks the store.
     */
    private fun peerSays(text: String) = synchronized(store) { store.appendMessage(room, 5, text, text) }
    private fun demoApi(): Api {
        // commit writes synchronously, so the Api built next already sees token demo-1 for user 1.
        context.getSharedPreferences("demo-meltetia", 0).edit().putString("token", "demo-1").putString("userId", "1").commit()
        return Api(context, isDemo = true)
    }

    @Test
    fun openingANewConnectionClearsTheTabDot() {
        // A second demo room, with user 2, creates the new connection that puts the dot on the
        // tab.
        synchronized(store) { store.ensureDemoRoom(1, 2) }
        tap("오프라인 시연")
        rule.waitUntil(15_000) { shown(dot) }
        tap("대화")
        waitFor("새 연결")
        tap("도윤")
        rule.waitUntil(15_000) { shown(hasSetTextAction()) }
        rule.onNodeWithContentDescription("대화 목록으로").performClick()
        // After that room has been opened and left, the dot is gone and the older room is still
        // listed.
        rule.waitUntil(15_000) { !shown(dot) && shown(hasText("준서")) }
    }

    @Test
    fun inboxListsTheRoomAndAnEndedConnectionCanBeReported() {
        tap("오프라인 시연")
        tap("대화")
        waitFor("저는 동네 산책을 자주 해요")
        tap("준서")
        rule.waitUntil(15_000) { shown(hasSetTextAction()) }
        rule.onNodeWithContentDescription("대화방 메뉴").performClick()
        tap("대화 나가기")
        tap("나가기")
        tap("지난 연결 신고")
        rule.onNode(hasSetTextAction()).performTextInput("지난 대화에서 불쾌했어요")
        tap("신고하기")
        waitFor("신고를 접수했어요")
    }

    @Test
    fun roomPagesHistoryPollsSendsTextAndKeepsTheDraft() {
        // 55 peer messages, so the oldest ones are reached through the "load earlier messages"
        // button, not the first page.
        repeat(55) { peerSays("지난 메시지 $it") }
        openRoom()
        waitFor("지난 메시지 54")
        val list = rule.onNode(hasScrollToNodeAction())
        list.performScrollToNode(hasText(conversationDate(LocalDate.now())))
        list.performScrollToNode(hasText("이전 메시지 보기"))
        rule.onNodeWithText("이전 메시지 보기").performClick()
        rule.waitUntil(15_000) { !shown(hasText("이전 메시지 보기")) }
        list.performScrollToNode(hasText("하린 님이 좋아하는 빵집", substring = true))
        peerSays("방금 온 메시지")
        // Advancing the test clock by 3.5 s lets polling pick up the new message and offer the
        // new-message button.
        rule.mainClock.advanceTimeBy(3_500)
        tap("새 메시지 보기")
        waitFor("방금 온 메시지")
        // Send stays disabled while the field is empty.
        rule.onNodeWithContentDescription("보내기").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("반가워요 준서 님")
        rule.onNodeWithContentDescription("보내기").performClick()
        // The message appears in the list and no longer in the text field, so sending cleared the
        // input.
        rule.waitUntil(15_000) { shown(hasText("반가워요 준서 님")) && !shown(hasSetTextAction() and hasText("반가워요 준서 님")) }
        rule.onNode(hasSetTextAction()).performTextInput("나중에 보낼 말")
        rule.onNodeWithContentDescription("대화 목록으로").performClick()
        tap("준서")
        // Text left unsent survives leaving the room and opening it again.
        rule.waitUntil(15_000) { shown(hasSetTextAction() and hasText("나중에 보낼 말")) }
    }

    @Test
    fun reactionTogglesOnAndOff() {
        openRoom()
        waitFor("저는 동네 산책을")
        longPress("저는 동네 산책을")
        rule.onNodeWithContentDescription("하트 반응").performClick()
        // The chip's description includes the count of 1 and marks the user's own reaction.
        val chip = SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf("하트 반응, 1명, 나"))
        rule.waitUntil(15_000) { shown(chip) }
        rule.onNode(chip).performClick()
        rule.waitUntil(15_000) { !shown(chip) }
    }

    @Test
    fun reportingAMessageWithBlockingEndsTheRoom() {
        openRoom()
        waitFor("저는 동네 산책을")
        longPress("저는 동네 산책을")
        tap("이 메시지 신고")
        rule.onNode(hasSetTextAction() and hasText("신고 사유")).performTextInput("불쾌한 표현이 있어요")
        tap("신고하고 차단")
        waitFor("대화가 종료됐어요")
    }

    @Test
    fun messageReportRefusesLongReasonsAndReportsWithoutBlocking() = runBlocking {
        val api = demoApi()
        val path = "/api/rooms/$room/messages/2/report"
        // A 1001-character reason is refused with 422.
        val long = runCatching { api.post(path, JSONObject().put("reason", "가".repeat(1001)).put("client_id", "a")) }
        assertEquals(422, (long.exceptionOrNull() as ApiError).status)
        // Reporting with blocking off returns blocked false, and the room stays active.
        assertFalse(ReportSubmission.send(context, api, path, "", "불쾌해요", false).getBoolean("blocked"))
        assertEquals(true, api.findSocialRoom(room)?.active)
    }

    @Test
    fun mergeKeepsIdsAscendingWithTheNewestReactionsAndClearsTheSentDraft() {
        val api = demoApi()
        val history = ChatHistory()
        val draft = mutableStateOf(MessageDraft("안녕", "c-1"))
        val picker = ChatImagePicker(
            mutableStateOf(null), mutableStateOf(""), mutableStateOf(false), File("x"),
            mutableStateOf(PhotoMode.Regular), mutableStateOf(false),
        ) {}
        fun msg(id: Long, revision: Long = 0, author: Long = 5, clientId: String = "") =
            SocialMessage(id, author, "m$id", "", clientId, MessageReactions(revision, emptyList()), null, null)
        fun add(vararg items: SocialMessage) = merge(
            LazyListState(), history, picker, api, mutableStateOf(false), draft,
            SocialRoom(room, 5, "준서", "", true, ""), items.toList(),
        )
        // Input arrives out of order, as 3 then 1, and the history must end up in ascending id
        // order.
        add(msg(3, revision = 2), msg(1))
        // Message 2 has a reaction update waiting, at revision 4.
        history.loadingPageReactions = mutableMapOf(2L to MessageReactions(4, emptyList()))
        // The waiting revision 4 replaces message 2's revision 0. Message 3 at revision 1 is older
        // than its stored revision 2, so 2 is kept, giving 1→0, 2→4, 3→2.
        add(msg(2), msg(3, revision = 1))
        assertEquals(listOf(1L to 0L, 2L to 4L, 3L to 2L), history.messages.map { it.id to it.reactions.revision })
        // Revision 1 is older than the stored 2, so this update is ignored.
        history.updateReaction(3, MessageReactions(1, emptyList()))
        assertEquals(2L, history.messages[2].reactions.revision)
        // The user's own message (author 1) has client id c-1, the same as the draft's. It clears
        // the draft and moves the cursor to id 4.
        add(msg(4, author = 1, clientId = "c-1"))
        assertEquals(4L, history.cursor)
        assertEquals("", draft.value.text)
    }

    @Test
    fun pollingCursorsReturnOnlyNewMessagesAndReactionChanges() = runBlocking {
        val api = demoApi()
        val first = api.get("/api/rooms/$room/messages?latest=true")
        // reaction_cursor marks the reaction changes already seen, and a poll passes it back as
        // reaction_after.
        val cursor = first.getLong("reaction_cursor")
        api.put("/api/rooms/$room/messages/2/reaction", JSONObject().put("emoji", "👍"))
        // after=2 asks for messages past id 2 and gets none. The reaction on message 2 comes back
        // as a reaction update instead.
        val poll = api.get("/api/rooms/$room/messages?after=2&reaction_after=$cursor")
        assertEquals(0, poll.getJSONArray("items").length())
        assertEquals(2L, poll.getJSONArray("reaction_updates").getJSONObject(0).getLong("message_id"))
        val next = poll.getLong("reaction_cursor")
        // Polling again with the newer cursor returns no reaction updates.
        assertEquals(0, api.get("/api/rooms/$room/messages?after=2&reaction_after=$next").getJSONArray("reaction_updates").length())
    }
}
