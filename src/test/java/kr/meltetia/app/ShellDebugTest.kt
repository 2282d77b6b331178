package kr.meltetia.app

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellDebugTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private fun see(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String) { see(text); rule.onNodeWithText(text).performClick() }
    private fun dump(tag: String) { Thread.sleep(1500); rule.waitForIdle(); println("=== $tag"); println(rule.onAllNodes(isRoot()).printToString()) }
    @Test fun debug() {
        OfflineStore.get(rule.activity).reset()
        tap("오프라인 시연"); tap("교체"); tap("처음 세 가입 계정")
        dump("register")
        tap("교체"); tap("도윤으로 보기"); dump("doyoon")
        tap("교체"); tap("로그아웃"); dump("left"); tap("오프라인 시연"); dump("reentered")
    }
}
