/*
 * Renders one row of an admin account list inside a lazy list: the account's label, a status line,
 * an approve button and a suspend or unsuspend button. An instance is passed as the item content
 * lambda and reads the JSON account at the given index. Both buttons share the caller's saving
 * flag, failure message and revision counter. A click sets saving, clears failure, posts to an
 * admin endpoint and calls onChanged on success; on error it stores the message, and in either
 * case it then clears saving and bumps revision.
 */
package kr.meltetia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class OfflineAccountItem(
    private val items: List<JSONObject>,
    private val scope: CoroutineScope,
    private val api: Api,
    private val onChanged: () -> Unit,
    private val saving: MutableState<Boolean>,
    private val failure: MutableState<String?>,
    private val revision: MutableIntState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val user = items[index]
        // getLong throws if "id" is missing, while the optBoolean calls below fall back to false
        // when a flag is absent.
        val id = user.getLong("id")
        val suspended = user.optBoolean("suspended")
        val approved = user.optBoolean("approved")
        val verified = user.optBoolean("verified")
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(accountLabel(user), style = MaterialTheme.typography.titleMedium)
            // For example, verified, not approved and not suspended gives the two parts joined by
            // " / "; the blank suspended text is filtered out so no trailing separator appears.
            Text(
                listOf(
                    if (verified) "본인 확인 완료" else "본인 확인 대기",
                    if (approved) "가입 승인" else "승인 대기",
                    if (suspended) "이용 정지" else "",
                ).filter { it.isNotBlank() }.joinToString(" / "),
                color = socialMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The approve button is removed entirely once the account is approved.
                if (!approved) {
                    // 본인 확인이 끝난 계정만 승인할 수 있다.
                    TextButton(
                        onClick = {
                            scope.launch {
                                saving.value = true
                                failure.value = null
                                try {
                                    api.post("/api/offline/admin/approve/$id", JSONObject())
                                    onChanged()
                                } catch (e: Exception) {
                                    failure.value = e.message ?: "승인에 실패했습니다."
                                } finally {
                                    saving.value = false
                                    // Incremented in finally, so revision changes after failed
                                    // requests too.
                                    revision.intValue += 1
                                }
                            }
                        },
                        enabled = !saving.value && verified,
                    ) {
                        Text("승인")
                    }
                }
                TextButton(
                    onClick = {
                        scope.launch {
                            saving.value = true
                            failure.value = null
                            try {
                                // The suspended flag read at composition picks the endpoint, so
                                // one button toggles between suspend and unsuspend.
                                api.post(if (suspended) "/api/offline/admin/unsuspend/$id" else "/api/offline/admin/suspend/$id", JSONObject())
                                onChanged()
                            } catch (e: Exception) {
                                failure.value = e.message ?: "처리에 실패했습니다."
                            } finally {
                                saving.value = false
                                revision.intValue += 1
                            }
                        }
                    },
                    enabled = !saving.value,
                ) {
                    Text(if (suspended) "해제" else "정지")
                }
            }
        }
        // Drawn after the column so each row is separated from the next.
        HorizontalDivider(color = socialLine)
    }
}
