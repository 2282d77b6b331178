/*
 * Shows the user's profile visibility as a card with a heading, a status title, an explanation and
 * an action button. Both texts check suspended before published, so suspension overrides
 * visibility. The caller supplies the button label, the enabled flag and the click handler.
 */
package kr.meltetia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun AccountVisibilityCard(published: Boolean, suspended: Boolean, actionLabel: String, enabled: Boolean, onAction: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    // The background follows published alone, so a suspended account that is still published keeps
    // the secondaryContainer tint.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = if (published) colors.secondaryContainer else colors.surfaceContainer) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("내 프로필 공개 상태", style = MaterialTheme.typography.labelLarge)
            Text(
                when {
                    suspended -> "계정 이용 정지"
                    published -> "추천에 공개 중"
                    else -> "추천에 표시되지 않음"
                },
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            Text(
                when {
                    suspended -> "계정이 정지되어 새로운 소개와 대화를 이용할 수 없어요."
                    published -> "양쪽의 필수 조건이 맞는 사람에게 내 사진과 답변이 보여요. 소개를 쉬는 동안에도 이미 연결된 상대는 내 사진을 볼 수 있고 대화도 이어갈 수 있어요."
                    else -> "새로운 사람에게 내 카드가 추천되지 않아요. 이미 연결된 상대는 내 사진을 볼 수 있고 대화도 이어갈 수 있어요."
                },
                style = MaterialTheme.typography.bodyMedium
            )
            // Suspended accounts get no action button, so onAction never fires for them.
            if (!suspended) {
                ProfileButton(actionLabel, enabled, onAction)
            }
        }
    }
}
