// Names and plain-language descriptions of profile fields for the conflict panel.
package kr.meltetia.app

import org.json.JSONArray
import org.json.JSONObject

private val profileFieldNames = mapOf(
    "nickname" to "닉네임",
    "bio" to "한 문장",
    "age" to "내 나이",
    "gender" to "내 성별",
    "seek_genders" to "소개받고 싶은 성별",
    "age_min" to "최소 만 나이",
    "age_max" to "최대 만 나이",
    "region" to "내 활동 지역",
    "seek_regions" to "만날 수 있는 지역",
    "relationship" to "원하는 관계",
    "smoking" to "흡연 상태",
    "require_nonsmoker" to "비흡연 사람만 소개받기",
    "traits" to "성격검사 응답",
    "values" to "가치관 답변",
    "important" to "중요한 두 주제",
    "flexible" to "달라도 괜찮은 주제",
    "trait_labels" to "프로필에 담을 표현",
    "preferred_traits" to "끌리는 성향",
)

fun profileFieldName(key: String): String = profileFieldNames[key] ?: key

/** Describes value for the conflict panel; traits and values name only the entries that differ from counterpart. */
fun describeProfileField(key: String, value: Any?, counterpart: Any?): String {
    fun option(options: List<Pair<String, String>>, v: String) = options.firstOrNull { it.first == v }?.second ?: v
    return when {
        value == null || value == JSONObject.NULL -> "비어 있음"
        key == "traits" && value is JSONArray -> {
            val other = counterpart as? JSONArray
            val changed = (0 until value.length()).filter { other == null || value.opt(it) != other.opt(it) }
            if (changed.isEmpty()) "같은 응답" else changed.joinToString(", ") { "${it + 1}번 " + (value.optInt(it).takeIf { v -> v > 0 }?.toString() ?: "미응답") }
        }
        key == "values" && value is JSONObject -> profileValues.filter {
            value.opt(it.key)?.toString() != (counterpart as? JSONObject)?.opt(it.key)?.toString()
        }.joinToString(", ") { item ->
            "${item.title}: ${item.options.getOrNull(value.optInt(item.key, -1)) ?: "미응답"}"
        }.ifEmpty { "같은 답변" }
        value is JSONArray -> (0 until value.length()).map { value.optString(it) }
            .map { if (key == "seek_genders") option(genderOptions, it) else profileValues.firstOrNull { v -> v.key == it }?.title ?: it }
            .joinToString(", ").ifEmpty { "선택 없음" }
        value is Boolean -> if (value) "예" else "아니요"
        key == "gender" -> option(genderOptions, value.toString()).ifEmpty { "비어 있음" }
        key == "smoking" -> option(smokingOptions, value.toString()).ifEmpty { "표시 안 함" }
        else -> value.toString().ifEmpty { "비어 있음" }
    }
}
