/*
 * Runs the welcome screen's sign-in or registration. submit checks field issues that were computed
 * earlier and moves focus to the first bad field. Otherwise it posts the credentials in a
 * coroutine, and a shared busy flag blocks repeat taps. A message state and a status-code state
 * report the outcome. WelcomeAction draws the button that triggers it.
 */
package kr.meltetia.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * An empty message with status 0 is the no-error state that every attempt starts from.
 */
private fun clearError(error: MutableState<String>, status: MutableIntState) {
    error.value = ""
    status.intValue = 0
}

// Validates the form, then signs in or registers; failures are shown as a message and a status code.
private fun submit(
    loginIssue: String?,
    loginFocus: FocusRequester,
    passwordIssue: String?,
    passwordFocus: FocusRequester,
    focus: FocusManager,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    attempted: MutableState<Boolean>,
    error: MutableState<String>,
    status: MutableIntState,
    registering: Boolean,
    api: Api,
    login: String,
    onAuthenticated: () -> Unit,
    password: MutableState<String>,
) {
    // Only one request runs at a time, because busy is cleared only in the coroutine's finally
    // block.
    if (busy.value) return
    attempted.value = true
    clearError(error, status)
    // Login is checked before password, so if both are invalid only the login field gets focus and
    // nothing is sent.
    if (loginIssue != null) {
        loginFocus.requestFocus()
        return
    }
    if (passwordIssue != null) {
        passwordFocus.requestFocus()
        return
    }
    busy.value = true
    focus.clearFocus()
    scope.launch {
        try {
            val path = if (registering) "/api/auth/register" else "/api/auth/login"
            // The login is trimmed, but the password is sent exactly as typed.
            val body = profileObject("login" to login.trim(), "password" to password.value)
            val response = api.post(path, body)
            api.signIn(response)
            // The password is cleared only after signIn returns, so a failed attempt leaves it in
            // place for a retry.
            password.value = ""
            onAuthenticated()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: ApiError) {
            status.intValue = cause.status
            error.value = authMessage(cause.status, api.isLocalBuild)
        } catch (cause: Exception) {
            status.intValue = -1
            error.value = authMessage(-1, api.isLocalBuild)
        } finally {
            busy.value = false
        }
    }
}

// The welcome form's message for a failed sign-in or registration, by HTTP status.
internal fun authMessage(status: Int, isLocalBuild: Boolean) = when (status) {
    // Status -1 marks failures that carry no HTTP status. Its message depends on
    // isLocalBuild.
    -1 -> if (isLocalBuild) {
        "베타 서버에 연결하지 못했어요. 서버 실행 상태와 주소를 확인해 주세요."
    } else {
        "서버에 연결하지 못했어요. 네트워크를 확인한 뒤 다시 시도해 주세요."
    }
    401 -> "아이디나 비밀번호가 맞지 않아요. 입력한 내용을 확인해 주세요."
    403 -> "이 계정으로 계속할 수 없어요. 베타 초대 정보를 확인해 주세요."
    409 -> "이미 사용 중인 아이디예요. 다른 아이디를 쓰거나 로그인해 주세요."
    422 -> "아이디와 비밀번호의 입력 조건을 확인해 주세요."
    429 -> "요청이 많아요. 잠시 뒤 다시 시도해 주세요."
    // Statuses without their own message, such as 500, fall to the generic retry text.
    else -> "지금 요청을 처리할 수 없어요. 잠시 뒤 다시 시도해 주세요."
}
@Composable
internal fun WelcomeAction(
    label: String,
    enabled: Boolean = true,
    action: () -> Unit,
) {
    // The button fills the width with a minimum height of 52dp and has a white label on
    // socialPlum.
    Button(
        onClick = action,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = socialPlum,
            contentColor = Color.White,
        ),
    ) {
        Text(label, fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.Bold)
    }
}
