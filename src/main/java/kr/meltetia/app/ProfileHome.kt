// The profile tab's home page: the user's card summary, the profile steps and the entries to every sub-page.
package kr.meltetia.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** open receives a page name: a step's page, "verify", "contacts" or "account". */
@Composable
fun ProfileHome(
    api: Api,
    me: JSONObject,
    form: JSONObject,
    steps: List<ProfileStep>,
    statusLabel: String,
    nextLabel: String,
    enabled: Boolean,
    textDraftLabel: String?,
    open: (String) -> Unit,
    onContinue: () -> Unit,
    onPreview: () -> Unit,
    onPause: () -> Unit,
) {
    // optBoolean gives false when "published" is missing, so such a profile shows the hidden
    // subtitle and no pause button at the end.
    val published = me.optBoolean("published")
    // Only the first photo object is used; when there is none, the summary row shows just the name
    // column.
    val photo = photoObjects(me).firstOrNull()
    ProfileTitle("내 프로필", if (published) "추천에 공개 중" else "추천에 표시되지 않음")
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Each photo object must carry "url", since getString throws a JSONException when the key
        // is absent.
        if (photo != null) SocialPhoto(api, photo.getString("url"), "대표 사진", Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)))
        Column {
            // optString gives an empty string for a missing nickname, and ifBlank also catches
            // whitespace, so "  " shows the placeholder.
            Text(form.optString("nickname").ifBlank { "닉네임 없음" }, color = socialInk, fontWeight = FontWeight.Bold)
            if (textDraftLabel != null) Text(textDraftLabel, color = socialMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
    ProfileButton(nextLabel, enabled, onContinue)
    HorizontalDivider()
    // Steps appear in list order ahead of the three fixed entries, and the one enabled flag locks
    // every entry together.
    steps.forEach { step -> HomeEntry(step.title, step.status, enabled) { open(step.page) } }
    // Only this fixed entry shows a status, taken from statusLabel; the contacts and account
    // entries pass an empty string.
    HomeEntry("본인 확인과 가입 승인", statusLabel, enabled) { open("verify") }
    HomeEntry("지인 차단", "", enabled) { open("contacts") }
    HomeEntry("계정 관리", "", enabled) { open("account") }
    HorizontalDivider()
    OutlinedButton(onPreview, Modifier.fillMaxWidth(), enabled = enabled) { Text("내 카드 미리보기") }
    // Preview is always offered, while pausing appears only for a published profile.
    if (published) OutlinedButton(onPause, Modifier.fillMaxWidth(), enabled = enabled) { Text("소개 일시정지") }
}

/**
 * Draws a full-width row at least 48dp tall with the title at the start and the status at the end;
 * clickable(enabled) makes a disabled row ignore taps.
 */
@Composable
private fun HomeEntry(title: String, status: String, enabled: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = socialInk, style = MaterialTheme.typography.bodyLarge)
        Text(status, color = socialMuted, style = MaterialTheme.typography.bodyMedium)
    }
}
