/*
 * Drives MainActivity under Robolectric through the Compose test rule, finding and tapping nodes
 * by their visible text. Each test starts from an OfflineStore reset. The network tests start a
 * MockWebServer whose dispatcher picks each reply by path or by auth header. They point the app at
 * it through the server settings field, then sign in through the form. The helpers wait for text
 * before acting because screens appear asynchronously after taps.
 */
package kr.meltetia.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The start, the tab shell, signing in and out, and the offline demo, driven through MainActivity.
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun fresh() = OfflineStore.get(rule.activity).reset()

    /**
     * Polls for up to 5000 ms and throws if no node shows the text, so it also serves as the
     * test's assertion.
     */
    private fun see(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * onNodeWithText fails if two nodes share the text, so tapped labels must be unique on screen.
     */
    private fun tap(text: String) { see(text); rule.onNodeWithText(text).performClick() }
    /**
     * Replaces the whole field contents rather than appending, so repeated calls on one field
     * overwrite.
     */
    private fun type(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

    @Test fun theDemoOpensTheTabShell() {
        tap("오프라인 시연")
        see("오프라인 시연  /  하린")
        listOf("오늘의 소개", "대화", "내 프로필").forEach(::see)
    }

    // A phone-sized screen, so the demo menu's lower buttons are inside the window.
    @Test @Config(qualifiers = "w411dp-h891dp") fun theRegistrationFormRefusesBadInputThenSignsUp() {
        tap("오프라인 시연"); tap("교체"); tap("처음 세 가입 계정")
        type("아이디", "a"); type("비밀번호", "short"); tap("가입하기")
        // One submit shows both errors, so the id and the password are checked together.
        see("영문이나 숫자로 시작하는 3~100자 아이디를 입력해 주세요. 기호는 . @ _ + - 를 쓸 수 있어요.")
        see("8~128자의 비밀번호를 입력해 주세요.")
        type("아이디", "demo01"); type("비밀번호", "password123"); tap("가입하기")
        see("이미 사용 중인 아이디예요. 다른 아이디를 쓰거나 로그인해 주세요.")
        // Only the id changes here; the password typed before is kept.
        type("아이디", "newcomer"); tap("가입하기")
        see("내 프로필")
    }

    @Test fun logoutFromTheLoadingScreenShowsTheUnconfirmedNotice() {
        // The server signs in and then fails every other request, the logout included.
        val server = MockWebServer()
        // Every reply carries the same body and only the status differs, so the logout call also
        // gets 500.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setResponseCode(if (request.path == "/api/auth/login") 200 else 500).setBody("""{"token":"t1","user_id":7}""")
        }
        rule.onNodeWithContentDescription("서버 설정").performClick()
        // onNode needs a single match, so the settings screen holds exactly one editable field at
        // this point.
        rule.onNode(hasSetTextAction()).performTextReplacement(server.url("/").toString())
        tap("저장"); tap("로그인")
        type("아이디", "mina"); type("비밀번호", "password1"); tap("로그인")
        tap("로그인 화면으로")
        val notice = "이 기기에서 로그아웃했어요. 서버 세션의 종료 여부는 확인할 수 없었어요."
        see(notice); tap("확인")
        // Passes only once the dismissed notice is gone.
        rule.waitUntil(5000) { rule.onAllNodesWithText(notice).fetchSemanticsNodes().isEmpty() }
        server.shutdown()
    }

    @Test fun anExpiredSessionShowsTheBannerAndSigningInAgainRestoresTheOpenConversation() {
        // Each sign-in issues a new token; once expired, the first token gets 401 everywhere.
        var issued = 0
        var expired = false
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                // This check runs before any path check. Once the flag is set, any request
                // carrying t1 gets 401, while a login without that header still gets a fresh
                // token.
                if (expired && request.getHeader("Authorization") == "Bearer t1") return MockResponse().setResponseCode(401)
                return MockResponse().setBody(when {
                    // The first login yields t1 and the second yields t2.
                    path == "/api/auth/login" -> """{"token":"t${++issued}","user_id":7}"""
                    path == "/api/rooms" -> """{"items":[{"id":5,"peer_id":8,"peer_name":"도윤","active":true}]}"""
                    path.startsWith("/api/rooms/5/messages?latest") -> """{"items":[{"id":1,"sender_id":8,"text":"안녕하세요"}]}"""
                    else -> """{"items":[]}"""
                })
            }
        }
        rule.onNodeWithContentDescription("서버 설정").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement(server.url("/").toString())
        tap("저장"); tap("로그인")
        type("아이디", "mina"); type("비밀번호", "password1"); tap("로그인")
        tap("대화"); tap("도윤"); see("안녕하세요")
        expired = true
        // Moves the Compose main clock 3.5 s so that time-driven work in the open conversation
        // runs and sends the expired token.
        rule.mainClock.advanceTimeBy(3_500)
        see("로그인이 만료됐어요. 다시 로그인하면 대화를 이어갈 수 있어요.")
        type("아이디", "mina"); type("비밀번호", "password1"); tap("로그인")
        // After signing in again with t2, the old message reappears, which shows the conversation
        // was reopened.
        see("안녕하세요")
        server.shutdown()
    }

    @Test @Config(qualifiers = "w411dp-h891dp") fun theDemoSwitchesAccountsLeavesReentersAndResets() {
        tap("오프라인 시연"); tap("교체"); tap("도윤으로 보기")
        see("오프라인 시연  /  도윤")
        tap("교체"); tap("로그아웃"); tap("오프라인 시연")
        // Entering the demo again resumes the last chosen account instead of the default one.
        see("오프라인 시연  /  도윤")
        tap("교체"); tap("시연 계정 로그아웃")
        see("시연 계정을 로그아웃할까요?")
        // Two nodes read the same label. Requiring an ancestor that contains the question selects
        // the confirmation's button.
        rule.onNode(hasText("로그아웃") and hasAnyAncestor(hasAnyDescendant(hasText("시연 계정을 로그아웃할까요?")))).performClick()
        see("오프라인 시연  /  하린")
    }
}
