// Shared profile data and helpers: questionnaire, value topics, option lists, profile steps and JSON helpers.
package kr.meltetia.app

import org.json.JSONArray
import org.json.JSONObject

/** A JSON object built from pairs; a null value leaves its key out. */
fun profileObject(vararg pairs: Pair<String, Any?>): JSONObject =
    JSONObject().apply { pairs.forEach { (key, value) -> put(key, value) } }

/** The strings of the array under key; an absent object or key gives an empty list. */
fun JSONObject?.pStrings(key: String): List<String> {
    val array = this?.optJSONArray(key) ?: return emptyList()
    return List(array.length()) { array.optString(it) }
}

@JvmName("pStringsOf")
fun pStrings(p: JSONObject?, key: String): List<String> = p.pStrings(key)

/** Adds value when it is missing and removes it when present. */
fun List<String>.toggle(value: String): List<String> = if (value in this) this - value else this + value

@JvmName("toggleList")
fun toggle(list: List<String>, value: String): List<String> = list.toggle(value)

fun JSONArray.toggle(value: String): List<String> = List(length()) { optString(it) }.toggle(value)

/** The profile's photos, each {id, url}. */
fun JSONObject.photoObjects(): List<JSONObject> {
    val array = optJSONArray("photos") ?: return emptyList()
    return List(array.length()) { array.getJSONObject(it) }
}

@JvmName("photoObjectsOf")
fun photoObjects(me: JSONObject): List<JSONObject> = me.photoObjects()

/** The 20 questionnaire answers under "traits"; 0 marks an unanswered item. */
fun JSONObject.traitResponses(): List<Int> {
    val array = optJSONArray("traits")
    return List(20) { array?.optInt(it) ?: 0 }
}

@JvmName("traitResponsesOf")
fun traitResponses(form: JSONObject): List<Int> = form.traitResponses()

/** Mini-IPIP items, in the order E, A, C, N, O repeated four times. */
val ipipKorean = listOf(
    "모임에서 분위기를 띄우는 편이에요.",
    "다른 사람의 감정에 공감하는 편이에요.",
    "해야 할 집안일은 바로 끝내요.",
    "기분이 자주 오르내려요.",
    "상상력이 풍부한 편이에요.",
    "말을 많이 하지 않는 편이에요.",
    "다른 사람의 고민에는 별로 관심이 없어요.",
    "물건을 제자리에 두는 걸 자주 잊어요.",
    "대부분의 시간에 마음이 편안해요.",
    "추상적인 생각에는 관심이 없어요.",
    "모임에서 여러 사람과 이야기를 나눠요.",
    "다른 사람의 감정을 함께 느껴요.",
    "정리된 상태를 좋아해요.",
    "쉽게 속상해져요.",
    "추상적인 생각을 이해하기 어려워요.",
    "눈에 띄지 않게 뒤에 있는 편이에요.",
    "다른 사람에게 크게 관심이 없어요.",
    "일을 엉망으로 만들 때가 있어요.",
    "우울한 기분을 느끼는 일이 드물어요.",
    "상상력이 풍부하지 않은 편이에요.",
)

val dimensionNames = listOf("외향성", "친화성", "성실성", "정서적 민감성", "개방성")

// Items scored in reverse (6 - answer), by position in ipipKorean.
private val ipipReversed = setOf(5, 6, 7, 8, 9, 14, 15, 16, 17, 18, 19)

/** Five means (E, A, C, N, O), or null when an answer is outside 1..5. */
fun ipipMeans(responses: List<Int>): List<Double>? {
    if (responses.size != 20 || responses.any { it !in 1..5 }) return null
    return (0 until 5).map { dimension ->
        (dimension until 20 step 5).map { if (it in ipipReversed) 6 - responses[it] else responses[it] }.average()
    }
}

/** Paired trait words, one pair per dimension; either word can go on a card. */
val traitWords = listOf(
    "활발한" to "차분한",
    "다정한" to "솔직한",
    "계획적인" to "자유로운",
    "섬세한" to "여유로운",
    "호기심 많은" to "한결같은",
)

val profileValues = listOf(
    ValueItem("alone", "혼자만의 시간", "쉬는 날은 어떻게 보내고 싶나요?", listOf("혼자 충전하는 시간이 꼭 필요해요", "반은 혼자, 반은 함께가 좋아요", "함께 보내는 시간이 더 좋아요")),
    ValueItem("plans", "약속과 계획", "함께할 약속은 어떻게 정하는 게 편한가요?", listOf("미리 정해 두는 게 편해요", "큰 틀만 정하고 맞춰 가요", "그날 기분 따라 정하는 게 좋아요")),
    ValueItem("contact", "연락 빈도", "연락은 어느 정도가 편한가요?", listOf("틈날 때마다 자주 하고 싶어요", "하루 몇 번이면 충분해요", "만날 때 충분히 이야기하면 돼요")),
    ValueItem("pace", "관계의 속도", "관계가 가까워지는 속도는 어떤 게 좋나요?", listOf("마음이 맞으면 빨리 가까워지고 싶어요", "자연스럽게 흐름에 맡겨요", "천천히 알아가고 싶어요")),
    ValueItem("cost", "데이트 비용", "데이트 비용은 어떻게 나누는 게 편한가요?", listOf("번갈아 내는 게 좋아요", "똑같이 나누는 게 편해요", "여유 있는 사람이 더 내도 괜찮아요")),
    ValueItem("conflict", "갈등 해결", "서운한 일이 생기면 어떻게 하나요?", listOf("바로 이야기해서 풀어요", "마음을 정리한 뒤 이야기해요", "시간이 지나면 자연스럽게 풀려요")),
)

/** (value, label) pairs. */
val genderOptions = listOf("woman" to "여성", "man" to "남성")

@JvmName("genderOptionsList")
fun getGenderOptions(): List<Pair<String, String>> = genderOptions

val smokingOptions = listOf("no" to "비흡연", "sometimes" to "가끔 피워요", "yes" to "흡연")

val betaRegions = listOf(
    "서울", "경기", "인천", "부산", "대구", "광주", "대전", "울산", "세종",
    "강원", "충북", "충남", "전북", "전남", "경북", "경남", "제주",
)

/** Labels of the required basic fields that are still empty. */
fun missingBasicFields(form: JSONObject): List<String> = listOfNotNull(
    "닉네임".takeIf { form.optString("nickname").isBlank() },
    "한 문장".takeIf { form.optString("bio").isBlank() },
    "나이".takeIf { form.optInt("age") !in 19..110 },
    "내 성별".takeIf { form.optString("gender").isBlank() },
    "소개받고 싶은 성별".takeIf { form.pStrings("seek_genders").isEmpty() },
    "내 활동 지역".takeIf { form.optString("region").isBlank() },
    "원하는 관계".takeIf { form.optString("relationship").isBlank() },
)

/** The four profile pages (basic, quiz, values, photos) with their progress. */
fun profileSteps(form: JSONObject, photoCount: Int): List<ProfileStep> {
    val missing = missingBasicFields(form).size
    val answered = form.traitResponses().count { it in 1..5 }
    val values = form.optJSONObject("values")?.length() ?: 0
    val important = form.pStrings("important").size
    fun step(page: String, title: String, done: Int, total: Int, start: String) = ProfileStep(
        page, title,
        if (done >= total) "완료" else "$done / $total",
        if (done > 0) "$title 이어서 하기" else start,
        done > 0, done >= total,
    )
    return listOf(
        step("basic", "기본 정보", 7 - missing, 7, "기본 정보 입력하기"),
        step("quiz", "성격검사", answered, 20, "성격검사 시작하기"),
        step("values", "가치관 질문", values + important, profileValues.size + 2, "가치관 질문 답하기"),
        step("photos", "사진", photoCount.coerceAtMost(1), 1, "사진 올리기"),
    )
}
