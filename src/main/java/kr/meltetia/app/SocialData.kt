/*
 * Turns JSON from the server into social models (candidates, rooms, messages, discovery
 * preferences) and formats Korean-locale times for the inbox and chat screens. The mapping
 * functions all rely on the shared array helpers, which skip entries that are missing or of the
 * wrong kind. The time helpers all parse through messageTime, which converts offset timestamps
 * into the device zone. As a result, inbox labels and per-day chat grouping follow local calendar
 * days.
 */
package kr.meltetia.app

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import org.json.JSONObject

/**
 * A missing array gives an empty list, and entries that are not objects are dropped rather than
 * failing.
 */
internal fun JSONObject.socialObjects(key: String): List<JSONObject> {
    val values = optJSONArray(key) ?: return emptyList()
    return (0 until values.length()).mapNotNull { values.optJSONObject(it) }
}

/**
 * Loads the whole room list and scans it in order. Returns null when no item has this id.
 */
internal suspend fun Api.findSocialRoom(id: Long): SocialRoom? {
    val body = get("/api/rooms")
    return body.socialObjects("items").firstOrNull { it.optLong("id") == id }?.toSocialRoom()
}

private fun JSONObject.strings(key: String): List<String> {
    val values = optJSONArray(key) ?: return emptyList()
    // Entries that come out blank are filtered out, so an array of empty strings yields an empty
    // list.
    return (0 until values.length()).map { values.optString(it) }.filter { it.isNotBlank() }
}

internal fun JSONObject.discoveryPreferences(): DiscoveryPreferences? {
    // All five fields must be present and non-null, so a partial preference set yields null
    // instead of a half-filled object.
    if (
        optJSONArray("seek_genders") == null || optJSONArray("seek_regions") == null ||
        isNull("age_min") || isNull("age_max") || isNull("require_nonsmoker")
    ) return null
    return DiscoveryPreferences(
        strings("seek_genders"),
        getInt("age_min"),
        getInt("age_max"),
        strings("seek_regions"),
        getBoolean("require_nonsmoker"),
    )
}

private val oldAgeReason = Regex("""내 희망 나이 (\d+~\d+세) · 상대 (\d+세)""")
private val oldDifferentReason = Regex("""나는 ‘([^’]+)’ · 상대는 ‘([^’]+)’""")

// Rewrites reason lines sent in the older format into the current wording.
private fun formatRequiredReason(line: String): String {
    // Only this exact legacy sentence is replaced. Any other text falls through to the age
    // pattern.
    if (line == "비흡연 · 상대가 직접 입력했어요") return "상대가 비흡연으로 직접 답했어요"
    // matchEntire needs the whole line to fit, so lines already in the new wording pass through
    // unchanged. For example, "내 희망 나이 25~30세 · 상대 28세" becomes "내 희망 나이 25~30세, 상대 28세".
    val match = oldAgeReason.matchEntire(line) ?: return line
    val (mine, peer) = match.destructured
    return "내 희망 나이 $mine, 상대 $peer"
}

private fun formatDifferentReason(line: String): String {
    // Same approach as the required reasons: on a full match the middle-dot separator becomes a
    // comma, and otherwise the line is kept.
    val match = oldDifferentReason.matchEntire(line) ?: return line
    val (mine, peer) = match.destructured
    return "나는 ‘$mine’, 상대는 ‘$peer’"
}

internal fun JSONObject.toSocialCandidate(): SocialCandidate {
    // Fields read with get* are required and throw if absent, while opt* fields fall back to empty
    // values.
    return SocialCandidate(
        id = getLong("id"),
        nickname = getString("nickname"),
        age = getInt("age"),
        region = optString("region"),
        bio = optString("bio"),
        relationship = optString("relationship"),
        smoking = optString("smoking"),
        photos = socialObjects("photos").map { it.getString("url") },
        traits = strings("trait_labels"),
        answers = socialObjects("answers").map {
            it.getString("key") to it.getString("text")
        },
        shared = strings("shared"),
        required = strings("required").map(::formatRequiredReason),
        different = strings("different").map(::formatDifferentReason),
        sharedTopics = if (isNull("shared_topics")) null else socialObjects("shared_topics").map {
            SharedValueTopic(
                key = it.getString("key"),
                sameAnswer = it.getBoolean("same_answer"),
                mine = it.getString("my_answer"),
                theirs = it.getString("peer_answer"),
            )
        },
        preferredTraitMatches = strings("preferred_trait_matches"),
        reportRef = optString("report_ref"),
    )
}

internal fun JSONObject.toSocialRoom(): SocialRoom {
    return SocialRoom(
        id = getLong("id"),
        peerId = getLong("peer_id"),
        peerName = getString("peer_name"),
        anchor = if (isNull("anchor")) "" else optString("anchor"),
        active = getBoolean("active"),
        lastMessage = if (isNull("last_message")) "" else optString("last_message"),
        likedKey = optJSONObject("liked_answer")?.optString("key") ?: "",
        likedText = optJSONObject("liked_answer")?.optString("text") ?: "",
        created = optString("created_at"),
        photo = optString("peer_photo"),
        lastAt = optString("last_at"),
        unread = optInt("unread_count"),
        lastFromMe = optBoolean("last_from_me", false),
        peerLikedKey = optJSONObject("peer_liked_answer")?.optString("key") ?: "",
        peerLikedText = optJSONObject("peer_liked_answer")?.optString("text") ?: "",
        newConnection = optBoolean("new_connection"),
    )
}

/**
 * Reactions and media are read by helpers that receive the whole message object.
 */
internal fun JSONObject.toSocialMessage(): SocialMessage {
    return SocialMessage(
        id = getLong("id"),
        author = getLong("sender_id"),
        text = getString("text"),
        created = optString("created_at"),
        clientId = optString("client_id"),
        reactions = messageReactions(),
        image = chatImageInfo(),
        voice = chatVoiceInfo(this),
    )
}

internal fun firstQuestion(topic: String): String {
    return when (topic) {
        "alone" -> "온전히 쉬는 날엔 뭘 하면서 보내세요?"
        "cost" -> "부담 없이 같이 즐기고 싶은 데이트가 있나요?"
        "pace" -> "처음 만나면 어떤 자리에서 얘기하는 게 편하세요?"
        "conflict" -> "서운한 일이 있을 때 어떤 말로 대화를 시작하면 편하세요?"
        "plans" -> "이번 주말에 같이 가 보고 싶은 곳이 있나요?"
        "contact" -> "하루 중에 제일 편하게 이야기할 수 있는 시간은 언제예요?"
        else -> "요즘 하루 중에 가장 기다려지는 시간은 언제예요?"
    }
}

/**
 * The pattern "a" yields the Korean AM/PM marker, as in 오후 3:05.
 */
private val koreanTime = DateTimeFormatter.ofPattern("a h:mm", Locale.KOREAN)
private val koreanMonthDay = DateTimeFormatter.ofPattern("M월 d일", Locale.KOREAN)
private val koreanDate = DateTimeFormatter.ofPattern("yyyy년 M월 d일", Locale.KOREAN)
private val koreanDateWithDay = DateTimeFormatter.ofPattern("yyyy년 M월 d일 EEEE", Locale.KOREAN)

internal fun messageTime(value: String): ZonedDateTime? =
    runCatching {
        // Strings without an offset, or that cannot be parsed, give null instead of throwing.
        Instant.from(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(value))
            .atZone(ZoneId.systemDefault())
    }.getOrNull()

/**
 * today can be passed in so labels are deterministic. Same day shows the clock, the previous day
 * shows 어제, earlier this year shows month and day, and older dates show the full date. An
 * unparsable value gives an empty string.
 */
internal fun inboxTime(value: String, today: LocalDate = LocalDate.now()): String {
    val time = messageTime(value) ?: return ""
    val day = time.toLocalDate()
    return when {
        day == today -> koreanTime.format(time)
        day == today.minusDays(1) -> "어제"
        day.year == today.year -> koreanMonthDay.format(day)
        else -> koreanDate.format(day)
    }
}

internal fun messageClock(stamp: ZonedDateTime?): String {
    return stamp?.format(koreanTime) ?: ""
}

internal fun conversationDate(day: LocalDate): String = day.format(koreanDateWithDay)

internal fun archiveDate(value: String): String = messageTime(value)?.format(koreanDate).orEmpty()

/**
 * Splits a run of messages wherever the local date changes, so messages are expected in time
 * order. If a date recurs after a gap, it starts a new group, and unparsable timestamps group
 * under a null date. For dates A, A, B the result is A with indexes 0..1 and B with index 2, each
 * a subList view of the input.
 */
internal fun conversationDays(messages: List<SocialMessage>): List<ConversationDay> {
    val result = mutableListOf<ConversationDay>()
    var start = 0
    var currentDate: LocalDate? = null
    messages.forEachIndexed { index, message ->
        val date = messageTime(message.created)?.toLocalDate()
        if (index > 0 && date != currentDate) {
            result += ConversationDay(currentDate, messages.subList(start, index))
            start = index
        }
        currentDate = date
    }
    // Flushes the last open run. Empty input skips this and returns an empty list.
    if (start < messages.size) {
        result += ConversationDay(currentDate, messages.subList(start, messages.size))
    }
    return result
}
