/*
 * Reconnects a signed-in account to its PC server after the server's address changed (local builds only).
 */
package kr.meltetia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Shows a prompt that expands into a form for a new server address, login and password, and passes
 * them to api.reconnectLocal. The form state uses plain remember, so it survives recomposition but
 * not recreation. While busy is set, every field and button is disabled, and finally clears it
 * again. Success clears the password, collapses the form and calls onRecovered. Any other failure
 * shows its message in the form.
 */
@Composable
fun LocalServerRecovery(api: Api, onRecovered: () -> Unit) {
    // Only a local build with a signed-in account can prove itself to the moved server.
    if (!api.isLocalBuild || api.token.isEmpty() || api.userId.isEmpty()) return
    var open by remember { mutableStateOf(false) }
    var address by remember { mutableStateOf("") }
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    if (!open) {
        // Opening fills the address with the current base URL and clears any earlier error. Login
        // and password keep whatever was typed before closing.
        TextButton(onClick = { address = api.baseUrl; error = ""; open = true }) { Text("PC 서버 주소가 바뀌었어요") }
        return
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("새 주소에서 기존 계정으로 다시 연결해요.", style = MaterialTheme.typography.bodyMedium)
        // Each edit clears the error, so an old failure message does not stay under changed input.
        OutlinedTextField(address, { address = it; error = "" }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text("새 서버 주소") }, singleLine = true)
        OutlinedTextField(login, { login = it; error = "" }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text("아이디") }, singleLine = true)
        OutlinedTextField(password, { password = it; error = "" }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text("비밀번호") },
            singleLine = true, visualTransformation = PasswordVisualTransformation())
        if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
        Row {
            // busy is set in the click handler before launching, so the disabled button blocks a
            // second tap before the coroutine starts.
            Button(onClick = {
                busy = true
                scope.launch {
                    try {
                        api.reconnectLocal(address, login, password)
                        // The password is cleared only after a successful reconnect. A failure
                        // leaves it in the field for another try.
                        password = ""
                        open = false
                        onRecovered()
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (cause: Exception) {
                        error = cause.localizedMessage ?: "다시 연결하지 못했어요."
                    } finally {
                        busy = false
                    }
                }
            }, enabled = !busy) { Text("다시 연결") }
            TextButton(onClick = { open = false }, enabled = !busy) { Text("닫기") }
        }
    }
}
