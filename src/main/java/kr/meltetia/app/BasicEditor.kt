/*
 * Renders the basic-information section of the profile editor as one composable that reads fields
 * from the draft's form JSON and writes each edit back through draft.set. Whether the profile is
 * already published, read from draft.me, decides the labels, the helper texts and whether
 * per-field apply buttons appear. Nickname and bio drafts kept in draft.textDrafts get apply and
 * discard controls. Applying a text draft goes to the applyText callback with the field key, so
 * the caller owns the save path.
 */
package kr.meltetia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.json.JSONObject

// Basic profile editor: nickname, bio, age, gender, region, relationship,
// smoking and preference fields of a profile draft.
@Composable
fun BasicEditor(draft: ProfileDraft, enabled: Boolean, applyText: (String) -> Unit) {
    val p = draft.form
    // The title's subtitle lists the missing labels joined by commas, or shows a completion
    // message when missingBasicFields returns an empty list.
    val missing = missingBasicFields(p)
    ProfileTitle(
        "어떤 사람인지 알려주세요",
        if (missing.isEmpty()) "기본 정보의 필수 항목을 모두 입력했어요." else "아직 입력할 항목이 있어요.\n${missing.joinToString(", ")}",
    )
    // optBoolean yields false when the key is absent, so a me object without the flag gets the
    // unpublished labels and no apply buttons.
    val published = draft.me.optBoolean("published")
    val nicknameDraft = "nickname" in draft.textDrafts
    val bioDraft = "bio" in draft.textDrafts
    if (published) {
        ProfileLabel("현재 공개 중인 닉네임")
        Text(draft.me.getJSONObject("profile").optString("nickname"), color = socialInk)
    }
    ProfileField(
        if (published) "새 닉네임" else "닉네임",
        p.optString("nickname"),
        { draft.set("nickname", it.limitCodePoints(24)) },
        enabled = enabled,
    )
    if (nicknameDraft) {
        Text(
            if (published) "반영하면 소개 카드와 기존 대화에 새 닉네임이 보여요." else "닉네임 초안은 이 기기에 있어요. ‘저장하고 돌아가기’를 누르면 카드에 담겨요.",
            color = socialMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        if (published) {
            ProfileButton(
                "닉네임 반영하기",
                enabled && p.optString("nickname").isNotBlank() && "nickname" !in draft.reviewKeys,
                { applyText("nickname") },
            )
        }
        TextButton(onClick = { draft.discardTextDraft("nickname") }, enabled = enabled) {
            Text("초안 버리고 저장된 값 보기")
        }
    }
    if (published) {
        ProfileLabel("현재 공개 중인 한 문장")
        Text(draft.me.getJSONObject("profile").optString("bio"), color = socialInk)
    }
    ProfileField(
        if (published) "새 한 문장" else "내가 직접 쓰는 한 문장",
        p.optString("bio"),
        { draft.set("bio", it.limitCodePoints(300)) },
        multiline = true,
        enabled = enabled,
    )
    Text(
        when {
            published && bioDraft -> "이 기기에 초안을 보관했어요. 반영하기 전까지 상대와 미리보기에는 현재 공개 중인 문장이 보여요."
            published -> "새 문장은 ‘한 문장 반영하기’를 누르면 카드에 표시돼요."
            bioDraft -> "한 문장 초안은 이 기기에 보관돼요. ‘저장하고 돌아가기’를 누르면 카드에 담겨요."
            else -> "저장한 문장은 소개 카드에서 사진과 함께 보여요."
        },
        color = socialMuted,
        style = MaterialTheme.typography.bodySmall,
    )
    if (bioDraft) {
        if (published) {
            ProfileButton(
                "한 문장 반영하기",
                enabled && p.optString("bio").isNotBlank() && "bio" !in draft.reviewKeys,
                { applyText("bio") },
            )
        }
        TextButton(onClick = { draft.discardTextDraft("bio") }, enabled = enabled) {
            Text("초안 버리고 저장된 값 보기")
        }
    }
    // Age is editable only for test identities; otherwise the verified age is shown.
    if (!(draft.me.optBoolean("test_identity") || !draft.me.has("test_identity") && draft.me.optBoolean("test_mode") && draft.me.optBoolean("verified"))) {
        if (p.optInt("age") > 0) Text("본인확인 기준 만 ${p.optInt("age")}세")
    } else ProfileAgeField("내 나이 (테스트용 만 나이)", draft, "age")
    ProfileLabel("내 성별")
    ProfileChips(getGenderOptions(), listOf(p.optString("gender")), { draft.set("gender", it) })
    ProfileLabel("소개받고 싶은 성별")
    // Tapping a chip stores the array returned by toggle on the current seek_genders array,
    // replacing the whole value.
    ProfileChips(getGenderOptions(), pStrings(p, "seek_genders"), { draft.set("seek_genders", p.getJSONArray("seek_genders").toggle(it)) })
    if (published && pStrings(p, "seek_genders").isEmpty()) {
        Text("한 가지 이상 골라야 공개 중인 만남 조건이 바뀌어요.", color = MaterialTheme.colorScheme.error)
    }
    ProfileLabel("소개받고 싶은 나이 (선택)")
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.weight(1f)) { ProfileAgeField("최소 만 나이", draft, "age_min") }
        Box(Modifier.weight(1f)) { ProfileAgeField("최대 만 나이", draft, "age_max") }
    }
    // optInt defaults to 0, so a filled minimum with an empty maximum, such as 25 against 0, also
    // shows this error. Two empty fields, 0 against 0, do not.
    if (p.optInt("age_min") > p.optInt("age_max")) Text("최대 나이를 최소 나이 이상으로 입력해 주세요. 현재 만남 조건은 유지돼요.", color = MaterialTheme.colorScheme.error)
    // A blank region is filtered out, so the selector receives an empty list rather than a list
    // with one empty entry.
    RegionSelector("내 활동 지역", listOf(p.optString("region")).filter { it.isNotBlank() }, { draft.set("region", it) })
    RegionSelector("만날 수 있는 지역 (비워 두면 전 지역)", pStrings(p, "seek_regions"), { draft.set("seek_regions", p.getJSONArray("seek_regions").toggle(it)) })
    ProfileLabel("원하는 관계")
    // Each chip's label and value are the same string, so the stored relationship is exactly the
    // text the user sees.
    ProfileChips(listOf("연애 상대를 찾고 있어요" to "연애 상대를 찾고 있어요", "천천히 알아가고 싶어요" to "천천히 알아가고 싶어요"), listOf(p.optString("relationship")), { draft.set("relationship", it) })
    SmokingStatusEditor(p.optString("smoking"), published, enabled) { draft.set("smoking", it) }
    HorizontalDivider()
    ProfileLabel("내가 소개받을 상대")
    ProfileToggle("비흡연 사람만 소개받기", p.optBoolean("require_nonsmoker"), enabled) { draft.set("require_nonsmoker", it) }
}
