/*
 * Holds fixed composable lambdas that screens can pass as slot content. Each one is created once
 * as a val in this object and reused instead of being rebuilt on every recomposition. Most are
 * plain labels or icons. Only the title lambda does real work: it measures text against its box
 * width to choose where the lines break.
 */
package kr.meltetia.app

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Named apart from ComposableSingletons$ProfileWelcomeKt, the class that the Compose compiler
// generates for ProfileWelcome.kt's own lambdas.
object ComposableSingletonsProfileWelcome {
    /**
     * Measures the ending line in the bold 30sp title style and compares it with the box's maximum
     * width in pixels. For example, a measured 820px against 900px keeps it whole, while 950px
     * splits it into two shorter lines. The chosen text then goes to rememberWordWrappedText with
     * the same style and width, and the result is drawn in white.
     */
    internal val sundayQuestionTitle: @Composable BoxWithConstraintsScope.() -> Unit = {
        val headlineStyle = MaterialTheme.typography.headlineMedium
        val titleStyle = headlineStyle.copy(
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 39.sp,
            letterSpacing = (-1).sp
        )
        val measurer = rememberTextMeasurer()
        val ending = "일요일은 각자 보내고 싶나요?"
        val measuredLine = measurer.measure(ending, titleStyle).size
        // The second line stays whole only when it fits the available width.
        val displayText = if (measuredLine.width <= constraints.maxWidth) "같은 동네에 살아도,\n$ending" else "같은 동네에 살아도,\n일요일은 각자\n보내고 싶나요?"
        val wrappedText = rememberWordWrappedText(
            text = displayText,
            style = titleStyle,
            widthPx = constraints.maxWidth
        )
        Text(wrappedText, color = Color.White, style = titleStyle)
    }

    /**
     * The icon has no content description because the label beside it carries the meaning. Both
     * use socialMuted, so they read as one muted action.
     */
    internal val shareQuestionContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = GyeolIcons.Share,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = socialMuted
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "친구에게 질문만 공유하기",
            color = socialMuted,
            style = MaterialTheme.typography.labelLarge
        )
    }

    internal val backToStartIcon: @Composable () -> Unit = {
        Icon(imageVector = GyeolIcons.Back, contentDescription = "처음 화면으로")
    }

    internal val loginFieldLabel: @Composable () -> Unit = { Text("아이디") }

    /**
     * Supporting text only; it states the 8 to 128 length but enforces nothing itself.
     */
    internal val passwordLengthHint: @Composable () -> Unit = { Text("8~128자") }

    internal val passwordFieldLabel: @Composable () -> Unit = { Text("비밀번호") }

    /**
     * Lambdas typed with RowScope can sit directly inside a row-based container such as a button's
     * content.
     */
    internal val checkServerSettingsLabel: @Composable RowScope.() -> Unit = { Text("서버 설정 확인") }

    internal val loginButtonLabel: @Composable RowScope.() -> Unit = {
        Text("로그인", color = socialInk, fontWeight = FontWeight.SemiBold)
    }

    /**
     * Drawn at 20dp, larger than the 16dp share icon, with its own description because nothing
     * beside it here labels it.
     */
    internal val serverSettingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = GyeolIcons.Settings,
            contentDescription = "서버 설정",
            modifier = Modifier.size(20.dp),
            tint = socialMuted
        )
    }

    internal val confirmLabel: @Composable RowScope.() -> Unit = { Text("확인") }

    internal val saveLabel: @Composable RowScope.() -> Unit = { Text("저장") }

    internal val closeLabel: @Composable RowScope.() -> Unit = { Text("닫기") }

    internal val betaServerSettingsLabel: @Composable () -> Unit = {
        Text("베타 서버 설정")
    }
}
