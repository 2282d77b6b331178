/*
 * Shows the app's entry screen and switches between a welcome page and a credential form for login
 * or registration, all driven by one saveable mode string. The starting mode depends on the
 * demo-registration flag and on whether the Api reports an expired owner. The welcome page and the
 * form both change mode only through callbacks, so this function stays the single owner of that
 * state. A server-address dialog, reachable only in local builds, edits api.baseUrl and accepts
 * only plain-HTTP addresses that point at loopback or private-network hosts.
 */
package kr.meltetia.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun WelcomeScreen(api: Api, onAuthenticated: () -> Unit) {
    val demoForm = LocalDemoRegistration.current
    // Mode is one of "welcome", "login" or "register"; rememberSaveable keeps it across
    // configuration changes. A demo registration wins over an expired owner, so with both set the
    // form opens in register mode.
    var mode by rememberSaveable { mutableStateOf(when {
        demoForm -> "register"
        api.expiredOwner != null -> "login"
        else -> "welcome"
    }) }
    // Both answer and login are hoisted and saveable, so their text survives mode switches and
    // activity recreation.
    var answer by rememberSaveable { mutableStateOf("") }
    var login by rememberSaveable { mutableStateOf("") }
    // The dialog state uses plain remember, so an open dialog and its unsaved edit are dropped
    // when the activity is recreated.
    var settings by remember { mutableStateOf(false) }
    var endpoint by remember { mutableStateOf(api.baseUrl) }
    var settingsError by remember { mutableStateOf("") }
    // Re-seeding the field from api.baseUrl on every open means an edit that was closed without
    // saving is not shown again.
    fun openSettings() {
        endpoint = api.baseUrl
        settingsError = ""
        settings = true
    }
    // Back returns to the welcome page from either form, but stays off while the dialog is open so
    // the dialog handles its own dismissal.
    BackHandler(enabled = mode != "welcome" && !settings) { mode = "welcome" }
    if (mode == "welcome") {
        // The flag is keyed on api, so a different Api instance starts again with the notice
        // hidden.
        val unconfirmedLogout = rememberUnconfirmedLogout(api)
        Column(Modifier.fillMaxSize().background(Color.White)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 24.dp, end = 8.dp)
                    .heightIn(min = 54.dp),
            ) {
                Icon(
                    GyeolIcons.Brand,
                    contentDescription = null,
                    tint = socialPlum,
                    modifier = Modifier.size(27.dp),
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    "사이결",
                    fontSize = 25.sp,
                    lineHeight = 32.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = (-1.5).sp,
                    color = socialInk,
                    modifier = Modifier.weight(1f),
                )
                TextButton(
                    onClick = { mode = "login" },
                ) {
                    Icon(GyeolIcons.Login, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("로그인")
                }
                // CredentialForm also gets openSettings, so the same dialog can be opened from the
                // form as well as from here.
                if (api.isLocalBuild) IconButton(onClick = ::openSettings) { Icon(GyeolIcons.Settings, "서버 설정") }
            }
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
            ) {
                BetaUpdateEntry()
                // Notice for a logout whose end on the server could not be confirmed.
                if (unconfirmedLogout) Column(
                    Modifier
                        .fillMaxWidth()
                        .background(socialLilac)
                        .padding(horizontal = 24.dp, vertical = 8.dp),
                ) {
                    // A polite live region lets screen readers announce this notice when it
                    // appears, without cutting off current speech.
                    Text(
                        "이 기기에서 로그아웃했어요. 서버 세션의 종료 여부는 확인할 수 없었어요.",
                        color = socialInk,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    )
                    TextButton(onClick = api::dismissLogoutNotice) { Text("확인") }
                }
                FirstQuestion(answer) { answer = it }
            }
            HorizontalDivider(color = socialLine)
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "‘소개 시작’을 눌러야 사진과 답이 보여요.", color = socialMuted, style = MaterialTheme.typography.bodySmall
                )
                WelcomeAction("내 소개 카드 만들기") { mode = "register" }
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    DemoEntry()
                    WirelessUpdateEntry()
                }
            }
        }
    } else {
        // Keying on mode rebuilds CredentialForm when the user toggles between login and register,
        // which discards its internal remembered state. Only the hoisted login text carries over.
        key(mode) {
            CredentialForm(
                api,
                registering = mode == "register",
                login = login,
                onLoginChange = { login = it },
                onSwitch = { mode = if (mode == "register") "login" else "register" },
                onBack = { mode = "welcome" },
                openSettings = ::openSettings,
                onAuthenticated = onAuthenticated,
            )
        }
    }
    // The dialog is drawn after both branches, so it overlays whichever screen is currently
    // showing.
    if (settings) AlertDialog(
        onDismissRequest = { settings = false },
        title = { Text("서버 설정") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "실물 휴대폰에서는 같은 와이파이에 연결한 PC의 주소를 입력해 주세요. 에뮬레이터 기본 주소는 http://10.0.2.2:8766 입니다."
                )
                ProfileField("서버 주소", endpoint, {
                    endpoint = it
                    settingsError = ""
                })
                if (settingsError.isNotEmpty()) Text(
                    settingsError, color = MaterialTheme.colorScheme.error
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val value = endpoint.trim()
                val scheme = "http"
                val host =
                    value.removePrefix("$scheme://").substringBefore('/')
                        .let { if (it.startsWith('[')) it.substringAfter('[').substringBefore(']') else it.substringBefore(':') }
                        .lowercase()
                val allowed = "$scheme://" in value + "/" && when (host) {
                    "localhost", "10.0.2.2", "127.0.0.1", "::1" -> true
                    else -> host.startsWith("10.") || host.startsWith("192.168.")
                            || host.startsWith("172.") && host.split('.').getOrNull(1)?.toIntOrNull(
                        ) in 16..31
                }
                if (!allowed) {
                    settingsError =
                        "HTTP는 로컬 테스트 주소만 지원합니다."
                } else {
                    // The trimmed text is what gets stored; the setter's refusal stays in the dialog.
                    settingsError = saveEndpoint(api, value).orEmpty()
                    // Reading api.baseUrl back makes the field show the value the property holds
                    // after the assignment.
                    if (settingsError.isEmpty()) endpoint = api.baseUrl
                    settings = settingsError.isNotEmpty()
                }
            }) { Text("저장") }
        },
        dismissButton = { TextButton(onClick = { settings = false }) { Text("닫기") } },
    )
}
