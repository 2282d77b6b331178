/*
 * Shows a sign-in or sign-up form, chosen by the registering flag, and sends valid input to the
 * Api from a coroutine. The caller holds the login text through login and onLoginChange. Password,
 * visibility, busy, error and status are remembered here. The validation messages are worked out
 * again on every recomposition from the current text. submit either moves focus to the first
 * invalid field or starts the request, and the result sets status and error, which drive the retry
 * hints and the switch button's label.
 */
package kr.meltetia.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The name must start with an ASCII letter or digit, followed by 2 to 99 letters, digits or . _ @
 * + -, so 3 to 100 characters in all. matches needs the whole string to fit, so "ab" fails and
 * "a.b" passes.
 */
private val loginPattern = Regex("[A-Za-z0-9][A-Za-z0-9._@+-]{2,99}")

/**
 * onAuthenticated runs once per successful request, after the password state is wiped. onBack,
 * onSwitch and openSettings are called only from their buttons.
 */
@Composable
internal fun CredentialForm(
    api: Api, registering: Boolean, login: String, onLoginChange: (String) -> Unit,
    onSwitch: () -> Unit, onBack: () -> Unit, openSettings: () -> Unit,
    onAuthenticated: () -> Unit
) {
    var password by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    // Stays false until the first submit, so field errors are hidden while the user first types.
    // Nothing here resets it, so after one attempt the errors update live as the user edits.
    var attempted by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Status from the last request. 0 means there is no result yet, or the user has edited a field
    // since.
    var status by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope(); val focus = LocalFocusManager.current
    val loginFocus = remember { FocusRequester() }; val passwordFocus = remember { FocusRequester() }
    // The pattern is checked against the trimmed login, so surrounding spaces are accepted. A
    // blank login is caught first and gets its own message.
    val loginIssue = when {
        login.isBlank() -> "아이디를 입력해 주세요."
        !loginPattern.matches(login.trim()) -> "영문이나 숫자로 시작하는 3~100자 아이디를 입력해 주세요. 기호는 . @ _ + - 를 쓸 수 있어요."
        else -> null
    }
    val passwordIssue = when {
        password.isEmpty() -> "비밀번호를 입력해 주세요."
        // Counts code points, not UTF-16 chars, so a character outside the Basic Multilingual
        // Plane, such as many emoji, counts once: seven letters plus one such emoji is 8 and
        // passes.
        password.codePointCount(0, password.length) !in 8..128 -> "8~128자의 비밀번호를 입력해 주세요."
        else -> null
    }

    // Runs on every edit to either field, so a server error, the settings button and the 409
    // switch label all disappear as soon as the user types.
    fun clearError() {
        error = ""
        status = 0
    }

    // Called from both the keyboard Done action and the main button.
    fun submit() {
        attempted = true
        when {
            // Login is checked before password, so when both are invalid focus goes to the login
            // field. attempted is already true, so both messages appear.
            loginIssue != null -> loginFocus.requestFocus()
            passwordIssue != null -> passwordFocus.requestFocus()
            else -> {
                focus.clearFocus()
                busy = true
                clearError()
                // busy is set before the launch, so fields and buttons are disabled and back is
                // swallowed until the result arrives. busy is cleared whether the request succeeds
                // or fails.
                scope.launch {
                    // The trimmed name is sent, matching what was validated, while the field keeps
                    // its untrimmed text.
                    val name = login.trim()
                    val result = if (registering) api.register(name, password) else api.login(name, password)
                    busy = false
                    status = result.status
                    if (result.ok) {
                        // On failure the password stays in place for a retry; it is cleared only
                        // after success.
                        password = ""
                        onAuthenticated()
                    } else {
                        error = result.message
                    }
                }
            }
        }
    }

    // Back navigation is swallowed while a request is running.
    BackHandler(enabled = busy) {}
    Column(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        IconButton(onClick = onBack, enabled = !busy) { Icon(GyeolIcons.Back, "뒤로 가기") }
        Text(
            if (registering) "내 소개 카드 만들기" else "다시 만나요",
            fontSize = 26.sp, fontWeight = FontWeight.Bold, lineHeight = 35.sp, color = socialInk,
            modifier = Modifier.semantics { heading() }
        )
        Text(
            if (registering) "만 19세 이상이 가입할 수 있어요. 본인 인증과 운영자 승인을 마치면 소개를 시작할 수 있어요."
            else "가입할 때 사용한 아이디와 비밀번호를 입력해 주세요.",
            style = MaterialTheme.typography.bodyMedium, color = socialMuted
        )
        Column(Modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Edits go out through onLoginChange. The field shows new text only once the caller
            // passes the updated login back in.
            OutlinedTextField(
                login, { onLoginChange(it); clearError() }, Modifier.fillMaxWidth()
                    .focusRequester(loginFocus), enabled = !busy, label = { Text("아이디") },
                supportingText = if (attempted && loginIssue != null) { { Text(loginIssue) } } else null,
                isError = attempted && loginIssue != null,
                singleLine = true, shape = RoundedCornerShape(8.dp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { passwordFocus.requestFocus() })
            )
            OutlinedTextField(
                password, { password = it; clearError() }, Modifier.fillMaxWidth()
                    .focusRequester(passwordFocus), enabled = !busy, label = { Text("비밀번호") },
                trailingIcon = {
                    IconButton({ showPassword = !showPassword }) {
                        Icon(
                            if (showPassword) GyeolIcons.EyeOff else GyeolIcons.Eye,
                            if (showPassword) "비밀번호 숨기기" else "비밀번호 보기",
                            Modifier.size(20.dp)
                        )
                    }
                },
                supportingText = when {
                    // A validation message takes priority over the length hint. In sign-in mode
                    // with a valid password, no supporting text is shown.
                    attempted && passwordIssue != null -> { { Text(passwordIssue) } }
                    registering -> { { Text("8~128자로 입력해 주세요.") } }
                    else -> null
                },
                isError = attempted && passwordIssue != null, singleLine = true,
                shape = RoundedCornerShape(8.dp),
                visualTransformation = if (showPassword) VisualTransformation.None
                else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = { submit() }
                )
            )
            // error is only set from a failed result's message, so a failure with a blank message
            // shows nothing here.
            if (error.isNotBlank()) {
                Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
                // The settings button appears only when the last status was -1 and
                // api.isLocalBuild is true.
                if (status == -1 && api.isLocalBuild) TextButton(openSettings) { Text("개발 서버 설정") }
            }
            // Disabled while busy, so a second tap cannot start a second request while one is
            // running.
            WelcomeAction(
                when { busy -> "연결 중…"; registering -> "가입하기"; else -> "로그인" }, !busy
            ) {
                submit()
            }
        }
        TextButton(onClick = onSwitch, enabled = !busy, modifier = Modifier.align(Alignment.CenterHorizontally)) {
            Text(
                when {
                    // Only after a registration attempt returns status 409 does the switch button
                    // offer to log in with this name. Editing a field resets status to 0 and
                    // brings back the default label.
                    registering && status == 409 -> "이 아이디로 로그인"
                    registering -> "기존 계정으로 로그인"
                    else -> "새 계정 만들기"
                }
            )
        }
    }
}
