/*
 * Tests the profile tab through MainActivity as a newly registered demo account, and the
 * ProfileDraft rules underneath it: delayed background saves, merging of trait answers, review of
 * text conflicts, refusal to save to an older server, and finishing a pending verification against
 * a MockWebServer. elsewhere plays another device by putting a change together with a _base
 * holding the value that device saw before. Each test resets the store and calls
 * releaseProfileDraft before it starts.
 */
package kr.meltetia.app

import android.os.Looper
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The profile tab (J19-J22, J24) through MainActivity in the demo as a new account, and the draft rules it rests on.
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val api by lazy { Api(rule.activity, isDemo = true) }

    @Before fun fresh() { OfflineStore.get(rule.activity).reset(); releaseProfileDraft() }

    /**
     * Passing part = true matches a substring of the node's text.
     */
    private fun see(text: String, part: Boolean = false) = rule.waitUntil(15_000) { rule.onAllNodesWithText(text, part).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Clicks the first of several matching nodes, scrolling to it when possible.
     */
    private fun tap(text: String) { see(text); rule.onAllNodesWithText(text).onFirst().apply { runCatching { performScrollTo() } }.performClick() }
    private fun type(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).apply { runCatching { performScrollTo() } }.performTextReplacement(value)
    private fun <T> call(block: suspend Api.() -> T): T = runBlocking { api.block() }
    private fun profile() = call { get("/api/me") }.getJSONObject("profile")
    /**
     * Each poll idles the main looper for 50 ms, so delayed saves and posted work run between
     * checks.
     */
    private fun until(check: () -> Boolean) = rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); check() }
    private fun png() = image("png")

    private fun newAccount() {
        // Registers through the account switcher's sign-up entry, then opens the profile tab.
        tap("오프라인 시연"); tap("교체"); tap("처음 세 가입 계정")
        type("아이디", "newcomer"); type("비밀번호", "password123"); tap("가입하기")
        tap("내 프로필"); see("가치관 질문")
    }

    // Another device changes the profile behind the app's back.
    private fun elsewhere(key: String, value: Any, base: Any) =
        call { put("/api/me/profile", JSONObject().put(key, value).put("_base", JSONObject().put(key, base))) }

    private fun pickPhoto(name: String) {
        tap("사진 선택")
        rule.runOnUiThread { rule.activity.receivePickedPhoto(name, png()) }
    }

    @Test fun basicInfoQuizValuesAndAConflictSurviveReopening() {
        newAccount()
        tap("기본 정보"); see("닉네임, 한 문장", true)
        type("닉네임", "새봄"); tap("저장하고 돌아가기")
        // The personality test has 20 questions.
        tap("성격검사"); repeat(20) { tap("매우 그래요") }
        see("내 성향을 돌아보면"); see("외향성"); tap("저장하고 돌아가기")
        tap("가치관 질문")
        // Takes the first option on each question. After the sixth one, the button leads on to
        // choosing the important topics.
        profileValues.forEachIndexed { i, v -> tap(v.options[0]); tap(if (i == 5) "중요한 주제 고르기" else "다음 질문") }
        tap("혼자만의 시간"); tap("연락 빈도"); tap("저장하고 돌아가기 (2/2)")
        tap("기본 정보"); type("내가 직접 쓰는 한 문장", "산책을 좋아해요")
        // Another device fills the bio while this screen holds an unsaved edit, so saving raises
        // the conflict review.
        elsewhere("bio", "다른 기기의 문장", "")
        tap("저장하고 돌아가기"); see("다른 곳에서 바뀐 내용이 있어요"); tap("이 기기 내용 저장")
        until { profile().getString("bio") == "산책을 좋아해요" }
        tap("오늘의 소개"); tap("내 프로필")
        see("새봄")
        rule.onNode(hasText("성격검사") and hasText("완료")).assertExists()
        rule.onNode(hasText("가치관 질문") and hasText("완료")).assertExists()
        // The two chosen topics are stored as the keys "alone" and "contact".
        assertEquals(listOf("alone", "contact"), profile().pStrings("important"))
    }

    @Test fun photosUploadBecomePrimaryOpenAndDelete() {
        newAccount()
        tap("사진"); pickPhoto("a.png"); see("대표 사진"); pickPhoto("b.png"); see("사진 2")
        val first = call { get("/api/me") }.photoObjects().first().getLong("id")
        tap("대표로 지정")
        // After the tap, the first upload's id sits at the end of the photo list.
        until { call { get("/api/me") }.photoObjects().last().getLong("id") == first }
        tap("대표 사진"); rule.onNodeWithContentDescription("사진 닫기").performClick()
        // The first "삭제" opens the confirm dialog, and the last match is the dialog's confirm
        // button.
        rule.onAllNodesWithText("삭제").onLast().performClick(); see("이 사진을 삭제할까요?")
        rule.onAllNodesWithText("삭제").onLast().performClick()
        until { call { get("/api/me") }.photoObjects().size == 1 }
    }

    @Test fun previewPublishAndPause() {
        newAccount()
        // Fills every field the profile needs: 20 trait answers of 3, and option 0 for each values
        // question.
        val form = JSONObject().put("nickname", "새봄").put("bio", "안녕하세요").put("gender", "woman")
            .put("seek_genders", JSONArray().put("man")).put("region", "서울").put("relationship", "천천히 알아가고 싶어요")
            .put("traits", JSONArray(List(20) { 3 })).put("values", JSONObject(profileValues.associate { it.key to 0 }))
            .put("important", JSONArray().put("alone").put("plans"))
        call {
            put("/api/me/profile", form)
            upload("/api/me/photos", png())
            // Starts verification, finishes it with the returned id, then approves the account as
            // operator.
            post("/api/verification/finish", JSONObject().put("id", post("/api/verification/start").getString("id")))
            post("/api/offline/admin/approve/${userId}")
        }
        tap("내 카드 미리보기"); see("상대에게 보이는 내 카드"); tap("소개 시작")
        see("추천에 공개 중"); tap("소개 일시정지"); see("추천에 표시되지 않음")
        // Pausing takes the profile out of publication on the server.
        assertEquals(false, call { get("/api/me") }.getBoolean("published"))
    }

    @Test fun demoVerificationStartsAndTheOperatorApprovesIt() {
        newAccount()
        tap("본인 확인과 가입 승인"); tap("시연 본인 확인")
        see("운영자 승인 대기 중")
        // Verification is already recorded while operator approval is still pending.
        assertTrue(call { get("/api/me") }.getBoolean("verified"))
        // The operator screen's account rows approve it.
        tap("교체"); tap("관리자"); see("7일 제한")
        // Index 5 is past the five starting accounts, where the new account's row is.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(5)
        tap("승인")
        rule.onNodeWithContentDescription("닫기").performClick()
        see("테스트 계정")
        // The profile saves through the Api rebuilt after the operator's change.
        tap("내 카드 미리보기"); see("상대에게 보이는 내 카드")
    }

    @Test fun deletingTheAccountReturnsToWelcome() {
        newAccount()
        tap("계정 관리"); tap("계정 삭제"); see("계정을 삭제할까요?")
        rule.onAllNodesWithText("삭제").onLast().performClick()
        see("가입하기")
        // Deleting the new account leaves the five starting accounts.
        assertEquals(5, call { get("/api/demo/accounts") }.getJSONArray("items").length())
    }

    private fun draft(): ProfileDraft {
        call { register("drafter", "password123") }
        // Registers account "drafter" through the api and builds a draft from its current /api/me.
        return ProfileDraft(api, rule.activity, call { get("/api/me") })
    }

    @Test fun traitEditsMergeWithAnotherDevicesAnswers() {
        val d = draft()
        // Worked through: the other device moves answer 0 from 0 to 5 while this draft moves
        // answer 1 to 4. Flushing gives 5 and 4, since the two edits touch different answers.
        elsewhere("traits", JSONArray(List(20) { if (it == 0) 5 else 0 }), JSONArray(List(20) { 0 }))
        d.set("traits", List(20) { if (it == 1) 4 else 0 })
        runBlocking { d.flush() }
        assertEquals(listOf(5, 4), profile().traitResponses().take(2))
        assertTrue(d.reviewKeys.isEmpty())
    }

    @Test fun aTextConflictWaitsForReviewThenKeepsTheChosenSide() {
        val d = draft()
        d.set("nickname", "가람")
        elsewhere("nickname", "나래", "")
        // The server nickname no longer equals the base the draft started from, so applyTextDrafts
        // throws.
        assertTrue(runCatching { runBlocking { d.applyTextDrafts() } }.exceptionOrNull() is ProfileConflictException)
        assertEquals(listOf("nickname"), d.reviewKeys)
        // reviewValues pairs the server's value with this device's value.
        assertEquals("나래" to "가람", d.reviewValues("nickname"))
        runBlocking { d.resolveField("nickname", useLocal = true) }
        assertEquals("가람", profile().getString("nickname"))
        assertTrue(d.reviewKeys.isEmpty())
    }

    @Test fun backgroundSaveWaitsThenSendsEditsTogether() {
        val d = draft()
        d.set("gender", "woman"); d.set("region", "서울")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // 300 ms in, the save has not gone out yet, so the draft waits longer than that before
        // sending.
        assertEquals("", profile().getString("gender"))
        until { !d.hasPending }
        // Both edits arrive on the server together once the pending save has run.
        assertEquals("woman" to "서울", profile().let { it.getString("gender") to it.getString("region") })
    }

    @Test fun anOlderServerKeepsTheBackgroundSaveOnTheDevice() {
        call { register("drafter", "password123") }
        // Without profile_merge_version the draft treats the server as older, and it keeps the
        // edit on the device with an error instead of saving.
        val d = ProfileDraft(api, rule.activity, call { get("/api/me") }.apply { remove("profile_merge_version") })
        d.set("gender", "woman")
        until { d.saveError.isNotEmpty() }
        assertTrue(d.saveError.startsWith("현재 서버는 이전 버전이에요."))
        assertEquals("", profile().getString("gender"))
        assertTrue(d.hasPending)
    }

    @Test fun aPendingRealVerificationFinishesOnReturn() {
        val server = MockWebServer()
        val me = { verified: Boolean -> MockResponse().setBody("""{"id":7,"verified":$verified,"phone_linked":$verified,"profile":{}}""") }
        // Replies are served in order: /api/me unverified, an empty finish reply, then /api/me
        // verified.
        listOf(me(false), MockResponse().setBody("{}"), me(true)).forEach(server::enqueue)
        // A non-demo Api aimed at the mock server.
        val real = Api(rule.activity)
        real.baseUrl = server.url("/").toString()
        real.signIn(JSONObject().put("token", "t").put("user_id", 7))
        val d = ProfileDraft(real, rule.activity, JSONObject("""{"id":7,"profile":{}}"""))
        d.verificationId = "v1"
        runBlocking { refreshVerification(d) {} }
        assertEquals("/api/me", server.takeRequest().path)
        // The second request is the finish call, carrying the pending verification id.
        assertEquals("v1", JSONObject(server.takeRequest().body.readUtf8()).getString("id"))
        assertNull(d.verificationId)
        // After the finish, the draft holds the verified /api/me reply and clears the pending id.
        assertTrue(d.me.getBoolean("verified"))
        server.shutdown()
    }
}
