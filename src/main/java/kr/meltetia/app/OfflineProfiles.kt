/*
 * Serves an offline demo of the profile API by answering /api/ requests against a JSON document
 * held in an OfflineStore and JPEG files in its files directory. profileRequest splits the path
 * and routes to auth, admin actions, discovery (recommendations, passes, likes, like
 * reservations), verification, avatar upload and reading, and profile editing. Each handler reads
 * and mutates named buckets such as users, likes, likeIntents, passes and passRewinds. Pair
 * records are keyed "sender/target", so a like or pass in one direction says nothing about the
 * other. seedProfiles must run before registration because it creates the user and avatar
 * counters, and settleDemoLikes must be called for pending likes to resolve after their deadline.
 */
package kr.meltetia.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

import okhttp3.HttpUrl

import org.json.JSONArray
import org.json.JSONObject

/**
 * 10,485,760 bytes is exactly 10 × 1024 × 1024; uploads larger than this are rejected before any
 * decoding.
 */
private const val MAX_UPLOAD_BYTES = 10_485_760

/**
 * Cap on width × height of an uploaded image, checked from its header alone: a 6000 × 4000 photo
 * (24,000,000 pixels) passes, while 6001 × 4000 does not.
 */
private const val MAX_SOURCE_PIXELS = 24_000_000L

/**
 * Returns the named child object, creating and attaching an empty one when it is missing, so even
 * read-only lookups can add keys to the stored document.
 */
private fun bucket(data: JSONObject, name: String): JSONObject = data.optJSONObject(name) ?: JSONObject().also { data.put(name, it) }

private fun people(store: OfflineStore): JSONObject = bucket(store.data, "users")

private fun anchors(store: OfflineStore): JSONObject = bucket(store.data, "likes")

private fun reservations(store: OfflineStore): JSONObject = bucket(store.data, "likeIntents")

private fun passed(store: OfflineStore): JSONObject = bucket(store.data, "passes")

private fun rewinds(store: OfflineStore): JSONObject = bucket(store.data, "passRewinds")

/**
 * Collects only the values that are JSON objects; entries such as the boolean pass markers are
 * skipped.
 */
private fun JSONObject.records(): List<JSONObject> = keys().asSequence().mapNotNull { name -> optJSONObject(name) }.toList()

/**
 * Throws the 404 error rather than returning null, so callers can use the result directly.
 */
private fun person(store: OfflineStore, id: Long): JSONObject = people(store).optJSONObject(id.toString()) ?: unavailable()

private fun JSONObject.getId(): Long = getLong("id")

private fun JSONObject.getForm(): JSONObject = getJSONObject("profile")

/**
 * A user counts as verified only when verified and approved are both true, suspended is not, and
 * the profile age is at least 19; discovery, likes and publishing all depend on this.
 */
private fun JSONObject.verified(): Boolean = optBoolean("verified") && optBoolean("approved") && !optBoolean("suspended") && getForm().optInt("age") >= 19

/**
 * Default row for a new account: unverified, unapproved and unpublished, with a blank profile
 * whose 20 trait answers are all zero and whose preferred age range is 19 to 99.
 */
private fun newPerson(id: Long, login: String): JSONObject = profileObject(
    "id" to id,
    "login" to login,
    "verified" to false,
    "approved" to false,
    "suspended" to false,
    "published" to false,
    "phone_linked" to false,
    "test_mode" to true,
    "test_identity" to false,
    "profile_merge_version" to 1,
    "scores" to JSONObject(),
    "photos" to JSONArray(),
    "profile" to profileObject(
        "age" to 22,
        "age_min" to 19,
        "age_max" to 99,
        "nickname" to "",
        "gender" to "",
        "seek_genders" to JSONArray(),
        "region" to "",
        "seek_regions" to JSONArray(),
        "relationship" to "",
        "smoking" to "",
        "require_nonsmoker" to false,
        "bio" to "",
        "traits" to JSONArray(List(20) { 0 }),
        "values" to JSONObject(),
        "important" to JSONArray(),
        "flexible" to JSONArray(),
        "trait_labels" to JSONArray(),
        "preferred_traits" to JSONArray()
    )
)

/**
 * Builds the card shown for peer and a score used to rank it. Without a viewer, only the peer's
 * answers are listed and the card gets a preview_version. With a viewer, answers are compared
 * topic by topic, preference lines are added to required, and the card gets card_version and
 * report_ref.
 */
private fun profileCard(peer: JSONObject, viewer: JSONObject? = null): RankedCard {
    val theirs = peer.getForm()
    val mine = viewer?.getForm()
    val values = JSONArray()
    val shared = JSONArray()
    val required = JSONArray()
    val sharedAnswers = JSONArray()
    var matches = 0
    val differentPoints = ArrayList<Pair<Int, String>>()
    for (item in profileValues) {
        // Topics the peer left unanswered are skipped entirely, and so are topics the viewer left
        // unanswered once a viewer is given.
        val theirsText = answer(peer, item.key) ?: continue
        values.put(profileObject("key" to item.key, "text" to theirsText))
        if (viewer == null) continue
        val mineText = answer(viewer, item.key) ?: continue
        val mineImportant = viewer.getForm().pStrings("important").contains(item.key)
        val otherImportant = theirs.pStrings("important").contains(item.key)
        val same = theirsText == mineText
        // Same answers score more when either side marked the topic as important.
        if (same) {
            // Example: the same answer with both sides marking it important adds 4 + 2 + 4 = 10;
            // if only the viewer marked it, it adds 6; if neither did, it adds 2.
            matches += (if (mineImportant) 4 else 0) + 2 + (if (otherImportant) 4 else 0)
        } else {
            // A differing answer still earns 1 point when both sides listed the topic as flexible.
            // The difference is weighted 2 when both marked it important, 1 when only the viewer
            // did, and 0 otherwise; that weight only picks which difference the card shows.
            if (viewer.getForm().pStrings("flexible").contains(item.key) && theirs.pStrings("flexible").contains(item.key)) matches += 1
            differentPoints += (if (mineImportant && otherImportant) 2 else if (mineImportant) 1 else 0) to "나는 ‘$mineText’, 상대는 ‘$theirsText’"
        }
        // Topics both sides marked important are listed whether or not the answers agree; only
        // agreeing answers are added to shared.
        if (otherImportant && mineImportant) {
            sharedAnswers.put(profileObject("key" to item.key, "same_answer" to same, "my_answer" to mineText, "peer_answer" to theirsText))
            if (same) shared.put(theirsText)
        }
    }
    // Peer trait labels that the viewer prefers; empty when there is no viewer.
    val preferredMatches = theirs.pStrings("trait_labels").filter { (mine?.pStrings("preferred_traits") ?: emptyList()).contains(it) }
    if (mine != null) {
        // Preferred trait matches count in both directions at 2 points apiece: one label of theirs
        // the viewer wants plus one of the viewer's labels they want adds 4.
        matches += 2 * (preferredMatches.size + mine.pStrings("trait_labels").count { theirs.pStrings("preferred_traits").contains(it) })
        // The required lines state how the peer meets the viewer's settings; the nonsmoker and
        // region lines appear only when they hold, while the age line is added for every viewer.
        if (mine.optBoolean("require_nonsmoker") && theirs.optString("smoking") == "no") required.put("상대가 비흡연으로 직접 답했어요")
        if (mine.pStrings("seek_regions").contains(theirs.getString("region"))) required.put("${theirs.getString("region")}에서 만날 수 있어요")
        required.put("내 희망 나이 ${mine.getInt("age_min")}~${mine.getInt("age_max")}세, 상대 ${theirs.getInt("age")}세")
    }
    // Only the most important difference is shown on the card.
    val difference = differentPoints.maxByOrNull { it.first }?.second
    val card = profileObject(
        "id" to peer.getId(),
        "nickname" to theirs.getString("nickname"),
        "age" to theirs.getInt("age"),
        "region" to theirs.getString("region"),
        "bio" to theirs.getString("bio"),
        "relationship" to theirs.getString("relationship"),
        "smoking" to theirs.getString("smoking"),
        "photos" to peer.getJSONArray("photos"),
        "trait_labels" to theirs.getJSONArray("trait_labels"),
        "answers" to values,
        "shared" to shared,
        "shared_topics" to sharedAnswers,
        "required" to required,
        "different" to JSONArray(listOfNotNull(difference)),
        "preferred_trait_matches" to JSONArray(preferredMatches)
    )
    // The hash is taken before the version fields are added, so it changes whenever any shown
    // content changes; the publish and availability checks compare against it.
    val version = digest(card.bytes())
    // report_ref pairs the viewer and peer ids; for example, it is demo-7-3 when user 7 views user
    // 3.
    if (viewer != null) card.put("report_ref", "demo-${viewer.getId()}-${peer.getId()}").put("card_version", version) else card.put("preview_version", version)
    return RankedCard(matches, card)
}

private fun JSONObject.bytes(): ByteArray = toString().toByteArray(Charsets.UTF_8)

/**
 * Each byte becomes two lowercase hex digits, so a SHA-256 digest becomes 64 characters.
 */
private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

private fun digest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).hex()

private fun fieldError(message: String): Nothing = throw ApiError(422, message)

private fun unavailable(): Nothing = throw ApiError(404, "지금은 확인할 수 없어요.")

/**
 * Recomputes scores from the trait responses; when ipipMeans returns null, the stored scores
 * become an empty object. Each mean is stored under the one-character key at the same position in
 * the literal letter string.
 */
private fun JSONObject.refreshScores() {
    val scores = JSONObject()
    val means = ipipMeans(getForm().traitResponses())
    means?.forEachIndexed { index, value -> scores.put("EACNO"[index].toString(), value) }
    put("scores", scores)
}

/**
 * Photo entries hold only the id and an API path; the image bytes live in files named
 * profile-<id>.jpg.
 */
private fun photoLink(id: Long): JSONObject = profileObject("id" to id, "url" to "/api/photos/$id")

/**
 * Deletes files named profile-<digits>.jpg whose id appears in no user's photo list. Removing a
 * photo from a profile or deleting an account leaves its file in place until this runs; files with
 * other names are ignored.
 */
fun OfflineStore.purgeUnreferencedAvatars() {
    val referenced = people(this).records().flatMap { it.photoObjects() }.map { it.getId() }.toSet()
    Regex("""profile-([0-9]+)\.jpg""").let { pattern ->
        files.listFiles()?.forEach { file ->
            val id = pattern.matchEntire(file.name)?.groupValues?.get(1)?.toLongOrNull() ?: return@forEach
            if (id !in referenced && file.isFile) file.delete()
        }
    }
}

/**
 * Draws a flat placeholder avatar from fixed colour lists indexed by id - 1, so it supports only
 * ids 1 to 5, the seeded users. The bitmap is recycled in finally even if writing fails, and check
 * turns a failed compress into an exception.
 */
private fun seedAvatar(store: OfflineStore, id: Long) {
    val backgrounds = listOf("#F1DACD", "#D5E4DD", "#E4DFEB", "#E9E0C8", "#CBDDE7")
    val subjects = listOf("#8E4A59", "#4E6E64", "#766589", "#8E714D", "#486379")
    val index = (id - 1).toInt()
    val bitmap = Bitmap.createBitmap(480, 560, Bitmap.Config.ARGB_8888)
    try {
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.parseColor(backgrounds[index]))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor(subjects[index]) }
        canvas.drawCircle(240f, 191f, 84f, paint)
        canvas.drawRoundRect(65f, 307f, 415f, 620f, 160f, 160f, paint)
        File(store.files, "profile-$id.jpg").outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 88, it)) }
    } finally {
        bitmap.recycle()
    }
}

/**
 * Creates the five demo users once; the presence of the users bucket, even an empty one, stops it
 * from running again.
 */
fun OfflineStore.seedProfiles() {
    if (data.has("users")) return
    val names = listOf("하린", "도윤", "수아", "민재", "준서")
    val words = listOf(
        "주말 아침에 동네 빵집까지 천천히 걷는 걸 좋아해요.",
        "새로 찾은 산책길 끝에 괜찮은 카페가 있으면 기억해 둬요.",
        "미술관에서 마음에 드는 그림 한 장을 오래 보는 편이에요.",
        "처음 가는 동네에서는 오래된 서점부터 찾아봐요.",
        "천천히 걸으면서 서로의 플레이리스트를 들어보면 좋겠어요."
    )
    files.mkdirs()
    names.indices.forEach { index ->
        val id = index + 1L
        // Users at index 0 and 2 are women seeking men and the rest are men seeking women, so only
        // opposite-gender pairs pass accepts.
        val woman = index == 0 || index == 2
        val row = newPerson(id, "demo0$id").put("verified", true).put("approved", true).put("published", true).put("test_identity", true).put("phone_linked", true)
        // Trait answers cycle through 2, 3 and 4, shifted by the index; for example, index 1 gives
        // 3, 4, 2, 3, and so on.
        val form = row.getForm().put("nickname", names[index]).put("age", listOf(22, 23, 24, 24, 23)[index]).put("gender", if (woman) "woman" else "man").put("seek_genders", JSONArray(listOf(if (woman) "man" else "woman"))).put("region", "서울").put("relationship", "진지한 연애").put("smoking", "no").put("bio", words[index]).put("traits", JSONArray((0 until 20).map { (it + index) % 3 + 2 }))
        val important = if (index < 2) listOf("alone", "plans") else listOf("contact", "pace")
        // index.coerceAtMost(1) makes the first user prefer traitWords[1] and every other user
        // prefer traitWords[0].
        form.put("important", JSONArray(important)).put("trait_labels", JSONArray(listOf(traitWords[index].first))).put("preferred_traits", JSONArray(listOf(traitWords[(1 - index.coerceAtMost(1))].first)))
        // The first two users differ only in their first answer (0 or 1), and the other three
        // share one answer set. Each list must have at least as many entries as profileValues.
        val answers = if (index < 2) listOf(index, 1, 1, 2, 0, 1) else listOf(2, 0, 0, 1, 2, 2)
        profileValues.forEachIndexed { topic, item -> form.getJSONObject("values").put(item.key, answers[topic]) }
        seedAvatar(this, id)
        row.getJSONArray("photos").put(photoLink(id))
        row.refreshScores()
        people(this).put(id.toString(), row)
    }
    // Both counters start at 6, so registered users and uploaded photos never reuse a seeded id or
    // avatar file.
    data.put("nextOfflineUser", names.size + 1L).put("nextAvatar", names.size + 1L)
}

/**
 * Handles /api/auth/{action} and accepts only POST. logout is answered before any validation.
 * register and login both normalise the login to trimmed lowercase and require a password of 8 to
 * 128 code points.
 */
private fun auth(store: OfflineStore, method: String, action: String, body: JSONObject): JSONObject {
    if (method != "POST") unavailable()
    if (action == "logout") return profileObject("ok" to true)
    val login = body.optString("login").trim().lowercase()
    val password = body.optString("password")
    if (!login.matches(Regex("[a-z0-9][a-z0-9.@_+\\-]{2,99}")) || password.codePointCount(0, password.length) !in 8..128) fieldError("아이디와 비밀번호를 확인해 주세요.")
    val credentials = bucket(store.data, "demoPasswords")
    // The duplicate check runs against normalised logins, so Demo01 and demo01 collide.
    val existing = people(store).records().firstOrNull { it.getString("login") == login }
    val id = when (action) {
        "register" -> {
            if (existing != null) throw ApiError(409, "이미 사용 중인 아이디예요.")
            // getLong throws if seedProfiles never set nextOfflineUser.
            val next = store.data.getLong("nextOfflineUser")
            val salt = UUID.randomUUID().toString()
            // A fresh random UUID salt is stored with the PBKDF2 hash under the new user id in
            // demoPasswords.
            credentials.put(next.toString(), profileObject("salt" to salt, "hash" to passwordHash(password, salt)))
            people(store).put(next.toString(), newPerson(next, login))
            store.data.put("nextOfflineUser", next + 1)
            next
        }
        "login" -> {
            val saved = existing?.let { credentials.optJSONObject(it.getId().toString()) }
            // An unknown login and a wrong password give the same 401, and the hex hashes are
            // compared with MessageDigest.isEqual.
            if (existing == null || saved == null || !MessageDigest.isEqual(passwordHash(password, saved.getString("salt")).toByteArray(), saved.getString("hash").toByteArray())) throw ApiError(401, "아이디와 비밀번호를 확인해 주세요.")
            existing.getId()
        }
        else -> unavailable()
    }
    // The token is demo- followed by the user id.
    return profileObject("token" to "demo-$id", "user_id" to id)
}

private fun passwordHash(password: String, salt: String): String {
    val chars = password.toCharArray()
    // PBKDF2 with HMAC-SHA256, 120,000 iterations and a 256-bit key, returned as 64 hex
    // characters.
    val spec = PBEKeySpec(chars, salt.toByteArray(Charsets.UTF_8), 120_000, 256)
    try {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded.hex()
    } finally {
        spec.clearPassword()
    }
}

/**
 * Validates a complete merged profile in place, throwing a 422 on the first problem found and
 * trimming the four text fields.
 */
private fun checkForm(form: JSONObject) {
    for ((name, limit) in mapOf("nickname" to 24, "region" to 50, "relationship" to 100, "bio" to 300)) {
        val value = form.opt(name) as? String ?: fieldError("입력 내용을 확인해 주세요.")
        // Length is counted in code points before trimming, so surrounding spaces count toward the
        // limit.
        if (value.codePointCount(0, value.length) > limit) fieldError("입력 내용의 길이를 확인해 주세요.")
        form.put(name, value.trim())
    }
    val genders = genderOptions.map { it.first }
    // An empty choice is allowed while the profile is still being filled in.
    if (form.optString("gender") !in genders + "") fieldError("선택 내용을 확인해 주세요.")
    if (form.optString("smoking") !in smokingOptions.map { it.first } + "") fieldError("선택 내용을 확인해 주세요.")
    val topics = profileValues.map { it.key }
    val traits = traitWords.flatMap { it.toList() }
    fun checkSet(name: String, maximum: Int, allowed: List<String>? = null) {
        val values = form.pStrings(name)
        // Each list field must be present as an array, stay within its size limit, contain no
        // duplicates, and hold only non-blank strings of at most 64 characters, drawn from allowed
        // when that is given. For example, important with three topics fails its limit of 2.
        if (form.optJSONArray(name) == null || values.size > maximum || values.size != values.distinct().size || values.any { it.isBlank() || it.length > 64 || (allowed != null && it !in allowed) }) fieldError("선택 항목을 확인해 주세요.")
    }
    checkSet("seek_genders", 3, genders)
    checkSet("seek_regions", 32)
    checkSet("important", 2, topics)
    checkSet("flexible", 6, topics)
    checkSet("trait_labels", 10, traits)
    checkSet("preferred_traits", 10, traits)
    // age and age_min must lie in 19..110, and age_min may not exceed age_max; age_min 30 with
    // age_max 25 fails.
    if (form.optInt("age") !in 19..110 || form.optInt("age_min") !in 19..110 || form.optInt("age_min") > form.optInt("age_max") || form.optInt("age_max") >= 111) fieldError("연령대를 확인해 주세요.")
    val raw = form.optJSONArray("traits")
    // Exactly 20 trait answers are required, each from 0 to 5.
    if (raw == null || raw.length() != 20 || !form.traitResponses().all { it in 0..5 }) fieldError("성격검사 응답을 확인해 주세요.")
    val values = form.optJSONObject("values") ?: fieldError("가치관 응답을 확인해 주세요.")
    // Topics may be left out of values, but every key present must be a known topic with an
    // integer answer from 0 to 2.
    if (!values.keys().asSequence().all { key -> key in topics && values.optInt(key, -1) in 0..2 }) fieldError("가치관 응답을 확인해 주세요.")
}

/**
 * Precondition for publishing: the account must pass verified(), and every profile step must be
 * complete given the current photo count.
 */
private fun ready(row: JSONObject, form: JSONObject) {
    if (!row.verified()) throw ApiError(403, "시연 본인 확인과 가입 승인이 필요해요.")
    if (profileSteps(form, row.photoObjects().size).any { !it.complete }) fieldError("프로필, 성격검사와 가치관 질문을 완성하고 사진을 등록해 주세요.")
}

/**
 * Applies a partial profile update. Without _base, every sent field overwrites the stored one;
 * with _base, each field is merged against the stored value. The merged copy is validated, and
 * re-checked for readiness when the profile is already published, before it replaces the profile,
 * so a rejected update leaves the row untouched.
 */
private fun updateForm(me: JSONObject, incoming: JSONObject): JSONObject {
    val current = me.getForm()
    val form = JSONObject(current.toString())
    val conflicts = JSONArray()
    val base = incoming.optJSONObject("_base")
    incoming.keys().asSequence().filter { it != "_base" }.forEach { key ->
        if (!current.has(key)) fieldError("알 수 없는 프로필 항목이에요.")
        val theirs = current.opt(key)
        val mine = incoming.get(key)
        if (base == null) {
            form.put(key, mine)
            return@forEach
        }
        if (!base.has(key)) fieldError("변경 전 프로필을 확인해 주세요.")
        val baseline = base.opt(key)
        var conflict = false
        // Three-way merge: an unchanged field keeps the stored value; a field changed on both sides to different values keeps the stored value and is reported as a conflict.
        fun merge(previous: Any?, desired: Any?, now: Any?): Any? {
            // Values are compared by toString, so the number 3 and the string "3" count as equal.
            val remoteChanged = previous.toString() != desired.toString()
            // conflict stays set once any element of a field conflicts, so one clashing trait
            // answer reports the whole traits field.
            conflict = conflict || (remoteChanged && now.toString() != previous.toString() && desired.toString() != now.toString())
            // Example with base 3, incoming 5 and stored 4: both sides changed the value, so 4 is
            // kept and a conflict is recorded. With stored 3 instead, 5 is taken.
            return if (!remoteChanged) now else if (now.toString() == previous.toString() || desired.toString() == now.toString()) desired else now
        }
        val value = when (key) {
            "traits" -> JSONArray().also { merged ->
                val ours = base.getJSONArray(key)
                val wanted = incoming.getJSONArray(key)
                val latest = current.getJSONArray(key)
                // Trait lists are merged index by index, so base and incoming must both hold 20
                // answers.
                if (ours.length() != 20 || wanted.length() != 20) fieldError("성격검사 응답을 확인해 주세요.")
                for (index in 0 until 20) merged.put(merge(ours.opt(index), wanted.opt(index), latest.opt(index)))
            }
            "values" -> JSONObject().also { merged ->
                val ours = base.getJSONObject(key)
                val wanted = incoming.getJSONObject(key)
                val latest = current.getJSONObject(key)
                // Only known topics survive the merge; a topic whose merged value is null is left
                // out.
                for (item in profileValues) merge(ours.opt(item.key), wanted.opt(item.key), latest.opt(item.key))?.let { merged.put(item.key, it) }
            }
            else -> merge(baseline, mine, theirs)
        }
        form.put(key, value)
        if (conflict) conflicts.put(key)
    }
    checkForm(form)
    if (me.optBoolean("published")) ready(me, form)
    me.put("profile", form)
    me.refreshScores()
    // me has already been updated; the returned copy lets profile_conflicts be added without
    // storing it on the row.
    return JSONObject(me.toString()).put("profile_conflicts", conflicts)
}

/**
 * One-directional check that peer fits mine's preferences: an empty seek_genders accepts nobody,
 * while an empty seek_regions accepts any region.
 */
private fun accepts(mine: JSONObject, peer: JSONObject): Boolean {
    if (peer.optString("gender") !in mine.pStrings("seek_genders")) return false
    val low = mine.getInt("age_min")
    val high = mine.getInt("age_max")
    if (peer.optInt("age") !in low..high) return false
    if (mine.pStrings("seek_regions").isNotEmpty() && peer.getString("region") !in mine.pStrings("seek_regions")) return false
    return !mine.optBoolean("require_nonsmoker") || peer.optString("smoking") == "no"
}

/**
 * Both directions must accept, both users must be verified and published, and neither a block nor
 * a contact exclusion may apply between them.
 */
private fun eligible(store: OfflineStore, me: JSONObject, peer: JSONObject): Boolean =
    me.getId() != peer.getId() && me.verified() && peer.verified() && me.optBoolean("published") && peer.optBoolean("published") && accepts(me.getForm(), peer.getForm()) && accepts(peer.getForm(), me.getForm()) && !store.demoBlocked(me.getId(), peer.getId()) && !store.contactsExclude(me.getId(), peer.getId())

/**
 * Alias rows have no sender field, so optLong gives 0 and they are never returned here.
 */
private fun heldLikes(store: OfflineStore, sender: Long): List<JSONObject> =
    reservations(store).records().filter { it.optLong("sender") == sender && it.optString("status") == "pending" }

/**
 * Adds to eligible that the viewer has not liked the peer, has no room with them and holds no
 * pending like toward them. Passed peers are hidden unless includePassed is set, which the undo
 * and pass checks use.
 */
private fun canDiscover(store: OfflineStore, me: JSONObject, peer: JSONObject, includePassed: Boolean = false): Boolean {
    val pair = "${me.getId()}/${peer.getId()}"
    return eligible(store, me, peer) && (includePassed || !passed(store).has(pair)) && anchors(store).has(pair).not() && store.demoRoomId(me.getId(), peer.getId()) == null && heldLikes(store, me.getId()).none { it.optLong("target_id") == peer.getId() }
}

/**
 * Returns the text the peer shows for a topic: the bio for the key bio, otherwise the option
 * picked by the stored index. A missing answer reads as -1, so an unknown key or out-of-range
 * index gives null.
 */
private fun answer(row: JSONObject, key: String): String? {
    if (key == "bio") return row.getForm().optString("bio").takeIf(String::isNotBlank)
    val topic = profileValues.firstOrNull { it.key == key } ?: return null
    return topic.options.getOrNull(row.getForm().getJSONObject("values").optInt(key, -1))
}

/**
 * The first like to a peer is kept; a later like does not overwrite its key and text. Recording a
 * new like clears the sender's pass undo slot. When the reverse like exists, a room is ensured
 * even if this like was already stored.
 */
private fun commitLike(store: OfflineStore, sender: Long, target: Long, key: String, text: String) {
    if (!anchors(store).has("$sender/$target")) {
        anchors(store).put("$sender/$target", profileObject("key" to key, "text" to text))
        rewinds(store).remove(sender.toString())
    }
    if (anchors(store).has("$target/$sender")) store.ensureDemoRoom(sender, target)
}

/**
 * Resolves pending reservations whose deadline has passed and leaves those still inside the window
 * pending. A reservation is confirmed only if both users still exist and are eligible, the sender
 * has not passed the target, no room exists, and the target's answer still equals expected_text;
 * otherwise it becomes unavailable.
 */
fun OfflineStore.settleDemoLikes() {
    val now = System.currentTimeMillis()
    reservations(this).records().forEach { reservation ->
        if (reservation.optString("status") != "pending" || reservation.getLong("deadline_ms") > now) return@forEach
        val sender = reservation.getLong("sender")
        val target = reservation.getLong("target_id")
        val me = people(this).optJSONObject(sender.toString())
        val peer = people(this).optJSONObject(target.toString())
        val key = reservation.getString("key")
        val text = reservation.getString("expected_text")
        val succeeded = me != null && peer != null && eligible(this, me, peer) && !passed(this).has("$sender/$target") && demoRoomId(sender, target) == null && answer(peer, key) == text
        if (succeeded) commitLike(this, sender, target, key, text)
        reservation.put("status", if (succeeded) "confirmed" else "unavailable")
    }
}

/**
 * matched is true only when a room exists and is active; the liked answers for both directions are
 * then added.
 */
private fun matchInfo(store: OfflineStore, me: Long, peer: Long): JSONObject =
    profileObject("matched" to false, "room_id" to JSONObject.NULL).also { result ->
        store.demoRoomId(me, peer)?.let { room ->
            if (store.demoRoomActive(me, peer)) result.put("matched", true).put("room_id", room).put("liked_answer", anchors(store).optJSONObject("$me/$peer")).put("peer_liked_answer", anchors(store).optJSONObject("$peer/$me"))
        }
    }

/**
 * Builds the client view of a reservation. Only confirmed reservations look up match details.
 * remaining_ms counts down for pending ones and is clamped at 0 once the deadline passes but
 * before settleDemoLikes runs.
 */
private fun describe(store: OfflineStore, reservation: JSONObject): JSONObject {
    val sender = reservation.getLong("sender")
    val target = reservation.getLong("target_id")
    val status = reservation.getString("status")
    val deadline = reservation.getLong("deadline_ms")
    return (if (status == "confirmed") matchInfo(store, sender, target) else profileObject("matched" to false, "room_id" to JSONObject.NULL)).put("client_id", reservation.getString("client_id")).put("target_id", target).put("key", reservation.getString("key")).put("status", status).put("deadline_ms", deadline).put("remaining_ms", if (status == "pending") (deadline - System.currentTimeMillis()).coerceAtLeast(0) else 0L).also { body ->
        val peer = people(store).optJSONObject("$target")
        // The peer's nickname is shown only while the reservation is pending and only if the pair
        // is still eligible.
        if (status == "pending" && peer != null && eligible(store, person(store, sender), peer)) body.put("peer_name", peer.getForm().optString("nickname"))
    }
}

/**
 * Looks up a reservation by sender and client id, following one alias hop; returns null if the
 * alias target is gone.
 */
private fun reservation(store: OfflineStore, sender: Long, clientId: String): JSONObject? {
    val stored = reservations(store).optJSONObject("$sender/$clientId") ?: return null
    // A repeated request for an already pending like is stored as an alias of the original.
    return if (stored.has("alias")) reservations(store).optJSONObject("$sender/${stored.getString("alias")}") else stored
}

/**
 * Creates or replays a like reservation. The same client_id with the same target, key and text
 * returns the stored state, so retries repeat the same result. A second client_id for a like
 * already pending to the same target is stored as an alias.
 */
private fun reserveLike(store: OfflineStore, me: JSONObject, body: JSONObject): JSONObject {
    val clientId = body.getString("client_id")
    // client_id must parse as a UUID.
    if (runCatching { UUID.fromString(clientId) }.isFailure) fieldError("호감 요청 번호를 확인해 주세요.")
    val target = body.getLong("target_id")
    val key = body.getString("key")
    val text = body.getString("expected_text")
    val exact = "${me.getId()}/$clientId"
    fun sameTarget(row: JSONObject): Boolean =
        row.optLong("target_id") == target && row.optString("key") == key && row.optString("expected_text") == text

    val existing = reservation(store, me.getId(), clientId)
    if (existing != null) {
        if (!sameTarget(existing)) throw ApiError(409, "같은 요청 번호로 다른 호감을 보낼 수 없어요.")
        return describe(store, existing)
    }
    heldLikes(store, me.getId()).firstOrNull { it.getLong("target_id") == target }?.let { current ->
        if (!sameTarget(current)) throw ApiError(409, "보내는 중인 호감을 먼저 취소해 주세요.")
        // The new client id only points at the pending reservation, so both ids later read and
        // cancel the same row.
        reservations(store).put(exact, profileObject("alias" to current.getString("client_id")))
        return describe(store, current)
    }
    val peer = person(store, target)
    // Refused when the pair is no longer eligible, the sender has passed the target, or a room
    // exists but is not active.
    if (!eligible(store, me, peer) || passed(store).has("${me.getId()}/$target") || (store.demoRoomId(me.getId(), target) != null && !store.demoRoomActive(me.getId(), target))) throw ApiError(403, "현재 호감을 보낼 수 없는 상대예요.")
    // When the sender already liked this peer, the reservation is confirmed at once with no wait,
    // and the answer is not re-checked.
    val immediate = anchors(store).has("${me.getId()}/$target")
    if (!immediate && answer(peer, key) != text) throw ApiError(412, "상대가 답변을 바꿨어요. 새 답변을 읽고 다시 골라 주세요.")
    // New reservations wait 8,000 ms: one created at time t stays pending until settleDemoLikes
    // runs at or after t + 8000.
    val row = profileObject(
        "sender" to me.getId(),
        "target_id" to target,
        "client_id" to clientId,
        "key" to key,
        "expected_text" to text,
        "deadline_ms" to System.currentTimeMillis() + if (immediate) 0L else 8_000L,
        "status" to if (immediate) "confirmed" else "pending"
    )
    reservations(store).put(exact, row)
    return describe(store, row)
}

/**
 * Stores an uploaded image as a re-encoded JPEG and appends it to the user's photos. The receipt
 * check runs before the three-photo limit, so replaying a finished upload still returns its photo
 * even when the album is full.
 */
private fun uploadAvatar(store: OfflineStore, me: JSONObject, uploadId: String?, contents: ByteArray): JSONObject {
    if (contents.size > MAX_UPLOAD_BYTES) throw ApiError(413, "사진은 10MB 이하로 선택해 주세요.")
    val receipts = bucket(store.data, "avatarReceipts")
    val digest = digest(contents)
    // Reusing an upload_id with different bytes is a conflict; reusing it after the photo was
    // deleted gives 410.
    if (uploadId != null) receipts.optJSONObject("${me.getId()}/$uploadId")?.let { receipt ->
        if (receipt.getString("digest") != digest) throw ApiError(409, "다른 사진에 같은 요청 번호를 쓸 수 없어요.")
        return me.photoObjects().firstOrNull { it.getId() == receipt.getLong("photo") } ?: throw ApiError(410, "이미 삭제한 사진이에요.")
    }
    if (me.photoObjects().size >= 3) fieldError("사진은 세 장까지 등록할 수 있어요.")
    // Decodes only the header first, so oversized images are rejected before a full bitmap is
    // allocated.
    BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeByteArray(contents, 0, contents.size, it) }.let {
        if (it.outWidth <= 0 || it.outHeight <= 0 || it.outWidth.toLong() * it.outHeight > MAX_SOURCE_PIXELS) fieldError("지원하는 크기의 사진을 선택해 주세요.")
    }
    val decoded = BitmapFactory.decodeByteArray(contents, 0, contents.size) ?: fieldError("사진을 읽을 수 없어요.")
    // nextAvatar is advanced only after the file is written, so a failed compress leaves the
    // counter and the photo list unchanged.
    val id = store.data.getLong("nextAvatar")
    try {
        File(store.files, "profile-$id.jpg").outputStream().use { check(decoded.compress(Bitmap.CompressFormat.JPEG, 87, it)) }
    } finally {
        decoded.recycle()
    }
    val photo = photoLink(id)
    me.getJSONArray("photos").put(photo)
    store.data.put("nextAvatar", id + 1)
    if (uploadId != null) receipts.put("${me.getId()}/$uploadId", profileObject("digest" to digest, "photo" to id))
    return photo
}

/**
 * Returns raw JPEG bytes. Owners always see their own photos. Others see them while their room is
 * active, or, when no room exists, while the pair is eligible and the viewer has not passed the
 * owner.
 */
private fun readAvatar(store: OfflineStore, me: Long, photo: Long): ByteArray {
    val owner = people(store).records().firstOrNull { row -> row.photoObjects().any { it.getId() == photo } } ?: unavailable()
    if (owner.getId() != me) {
        val self = person(store, me)
        // When a room exists, its active flag alone decides, so an inactive room hides the photo
        // even if the pair is eligible.
        val visible = store.demoRoomId(me, owner.getId())?.let { store.demoRoomActive(me, owner.getId()) }
            ?: (eligible(store, self, owner) && !passed(store).has("$me/${owner.getId()}"))
        if (!visible) unavailable()
    }
    val file = File(store.files, "profile-$photo.jpg")
    if (!file.isFile) unavailable()
    return file.readBytes()
}

/**
 * Deletes an account and everything keyed by its id: conversations, contacts, likes and passes in
 * either direction, undo slots it owns or that point at it, reservations it sent or received
 * including aliases, its password, its verification attempt and its upload receipts. Photo files
 * remain until purgeUnreferencedAvatars runs.
 */
private fun removePerson(store: OfflineStore, me: JSONObject) {
    val id = me.getId()
    store.removeDemoConversations(id)
    store.removeOfflineContacts(id)
    // Keys are copied with toList before removal, so nothing is removed while the same object's
    // keys are being iterated.
    listOf(anchors(store), passed(store)).forEach { bucket -> bucket.keys().asSequence().filter { it.substringBefore('/') == id.toString() || it.substringAfter('/') == id.toString() }.toList().forEach(bucket::remove) }
    rewinds(store).keys().asSequence().filter { it == id.toString() || rewinds(store).optJSONObject(it)?.optLong("target") == id }.toList().forEach(rewinds(store)::remove)
    reservations(store).keys().asSequence().filter { it.substringBefore('/') == id.toString() || reservations(store).optJSONObject(it)?.optLong("target_id") == id }.toList().forEach(reservations(store)::remove)
    listOf("demoPasswords", "verificationAttempts").forEach { (store.data.optJSONObject(it) ?: return@forEach).remove(id.toString()) }
    store.data.optJSONObject("avatarReceipts")?.keys()?.asSequence()?.filter { it.startsWith("$id/") }?.toList()?.forEach { store.data.getJSONObject("avatarReceipts").remove(it) }
    people(store).remove(id.toString())
}

/**
 * Entry point for offline API calls. Returns null for paths it does not handle and response bytes
 * otherwise, and signals errors by throwing ApiError. user is the id the routes act for, and raw
 * carries the request body bytes used for photo uploads.
 */
fun OfflineStore.profileRequest(user: Long, method: String, path: String, query: HttpUrl, body: JSONObject, raw: ByteArray): ByteArray? {
    if (!path.startsWith("/api/")) return null
    val parts = path.removePrefix("/api/").split('/')
    when (parts.first()) {
        "auth" -> return auth(this, method, parts.getOrElse(1) { "" }, body).bytes()
        "demo", "offline" -> {
            // The account rows post /api/offline/admin/approve|suspend|unsuspend/{id} with an empty body.
            val admin = parts.first() == "offline" && parts.getOrNull(1) == "admin"
            val action = parts.getOrNull(if (admin) 2 else 1)
            // In the /api/demo/{approve|suspend}/{id} form, suspend sets suspended from the body's
            // suspended boolean and unsuspend is refused. The admin form sets suspended to true
            // for suspend and false for unsuspend.
            if (action in listOf("approve", "suspend", "unsuspend") && method == "POST" && (admin || action != "unsuspend")) {
                val target = parts.getOrNull(if (admin) 3 else 2)?.toLongOrNull() ?: unavailable()
                val row = person(this, target)
                if (action == "approve") {
                    // Approval requires the user to have finished verification first.
                    if (!row.optBoolean("verified")) throw ApiError(409, "시연 본인 확인을 먼저 마쳐 주세요.")
                    row.put("approved", true)
                }
                else row.put("suspended", if (admin) action == "suspend" else body.getBoolean("suspended"))
                return profileObject("ok" to true).bytes()
            }
            if (!admin && parts.getOrNull(1) == "accounts" && parts.getOrNull(3) == "restrict" && method == "POST") {
                val row = person(this, parts[2].toLongOrNull() ?: unavailable())
                // days must be from 1 to 365; restricted_until is now plus days × 86,400 seconds
                // as an ISO-8601 instant, so days=7 adds 604,800 seconds. Each restriction also
                // increments warnings.
                val days = query.queryParameter("days")?.toLongOrNull()?.takeIf { it in 1..365 } ?: fieldError("제한 기간을 확인해 주세요.")
                row.put("restricted_until", Instant.now().plusSeconds(days * 86_400).toString())
                    .put("restriction_reason", body.optString("reason")).put("warnings", row.optInt("warnings") + 1)
                return profileObject("ok" to true).bytes()
            }
        }
    }
    if (parts.first() !in setOf("recommendations", "like-intents", "likes", "passes") && parts.first() !in setOf("me", "verification", "photos")) return null
    // Every remaining route acts on this user, who must exist.
    val row = person(this, user)
    if (parts.first() in setOf("recommendations", "like-intents", "likes", "passes")) {
        // Discovery routes require the caller to pass verified().
        if (!row.verified()) throw ApiError(403, "시연 본인 확인과 가입 승인이 필요해요.")
        fun pending() = JSONArray(heldLikes(this, user).map { describe(this, it) })
        // Each user has at most one undo slot, holding the target and token of their most recent
        // pass.
        val undo = rewinds(this).optJSONObject(user.toString())
        when {
            parts.size == 1 && parts.first() == "recommendations" && method == "GET" -> {
                // Candidates are ranked by score, highest first, with ties broken by the lower id,
                // then cut to limit, which is clamped to 1..30 and defaults to 30.
                val visible = people(this).records().filter { canDiscover(this, row, it) }
                    .map { profileCard(it, row) }
                    .sortedWith(compareByDescending<RankedCard> { it.score }.thenBy { it.card.getId() })
                    .take(query.queryParameter("limit")?.toIntOrNull()?.coerceIn(1, 30) ?: 30)
                val summary = JSONObject().apply {
                    listOf("age_min", "age_max", "seek_regions", "seek_genders", "require_nonsmoker").forEach { put(it, row.getForm().get(it)) }
                }
                // The undo token is offered only while the passed peer would be discoverable again
                // if the pass were removed.
                return profileObject(
                    "items" to JSONArray(visible.map { it.card }),
                    "important" to row.getForm().getJSONArray("important"),
                    "contact_block_version" to 1,
                    "published" to row.optBoolean("published"),
                    "preference_summary" to summary,
                    "undo_token" to (undo?.takeIf { people(this).optJSONObject(it.getLong("target").toString())?.let { peer -> canDiscover(this, row, peer, true) } == true }?.optString("token") ?: JSONObject.NULL),
                    "pending_like_version" to 1,
                    "pending_likes" to pending()
                ).bytes()
            }
            parts.first() == "recommendations" && parts.getOrNull(1) == "undo-pass" && method == "POST" -> {
                // The token must match the stored one, so only the latest pass can be restored.
                if (undo == null || undo.getString("token") != body.optString("undo_token")) unavailable()
                val target = person(this, undo.getLong("target"))
                if (!canDiscover(this, row, target, true)) unavailable()
                rewinds(this).remove(user.toString())
                passed(this).remove("$user/${target.getId()}")
                return profileObject("item" to profileCard(target, row).card).bytes()
            }
            // changed is true only when a card_version was sent and differs from the current card;
            // without one it reports false.
            parts.first() == "recommendations" && parts.getOrNull(2) == "availability" && method == "GET" -> {
                val peer = people(this).optJSONObject(parts[1])
                return if (peer == null || !canDiscover(this, row, peer)) profileObject("available" to false).bytes() else profileObject(
                    "available" to true, "changed" to (query.queryParameter("card_version")?.let { it != profileCard(peer, row).card.getString("card_version") } ?: false)
                ).bytes()
            }
            else -> {}
        }
        when {
            parts.size == 1 && parts.first() == "like-intents" && method == "POST" -> return reserveLike(this, row, body).bytes()
            parts.size == 1 && parts.first() == "like-intents" && method == "GET" -> return profileObject("items" to pending()).bytes()
            // Other like-intent paths address one reservation by client id, following aliases.
            parts.first() == "like-intents" -> {
                val reservation = reservation(this, user, parts.getOrNull(1) ?: "") ?: unavailable()
                return when (method) {
                    "GET" -> describe(this, reservation).bytes()
                    "DELETE" -> {
                        // Only a pending reservation can be cancelled; for any other status,
                        // DELETE just returns its current state.
                        if (reservation.getString("status") == "pending") reservation.put("status", "cancelled")
                        val reply = describe(this, reservation)
                        val peer = people(this).optJSONObject(reservation.getLong("target_id").toString())
                        // When the peer is discoverable again, the fresh card is returned, with
                        // choice_unchanged saying whether the reserved answer still reads the
                        // same.
                        if (reservation.optString("status") == "cancelled" && peer != null && canDiscover(this, row, peer)) reply.put("item", profileCard(peer, row).card).put("choice_unchanged", answer(peer, reservation.getString("key")) == reservation.getString("expected_text"))
                        reply.bytes()
                    }
                    else -> unavailable()
                }
            }
            parts.size >= 2 && parts.first() == "passes" && method == "POST" -> {
                val target = parts[1].toLongOrNull() ?: unavailable()
                val peer = person(this, target)
                if (!canDiscover(this, row, peer, true)) unavailable()
                // Passing again returns ok with whatever undo token is stored, without creating a
                // new one.
                if (passed(this).has("$user/${parts[1]}")) return profileObject("ok" to true, "undo_token" to (undo?.optString("token") ?: JSONObject.NULL)).bytes()
                val token = UUID.randomUUID().toString()
                passed(this).put("$user/${parts[1]}", true)
                // A new pass overwrites the undo slot, so only the latest pass can be undone.
                rewinds(this).put(user.toString(), profileObject("target" to peer.getId(), "token" to token))
                return profileObject("ok" to true, "undo_token" to token).bytes()
            }
            parts.size >= 2 && parts.first() == "likes" && method == "POST" -> {
                val target = parts[1].toLongOrNull() ?: unavailable()
                val peer = person(this, target)
                // An active room short-circuits to the match info, so repeated likes after
                // matching succeed without re-checks.
                if (demoRoomActive(user, peer.getId())) return matchInfo(this, user, peer.getId()).bytes()
                if (!canDiscover(this, row, peer)) throw ApiError(403, "현재 호감을 보낼 수 없는 상대예요.")
                val key = body.getString("key")
                val text = answer(peer, key) ?: fieldError("상대가 공개한 답변을 선택해 주세요.")
                // expected_text is optional here; when it is sent, it must equal the peer's
                // current answer.
                if (body.has("expected_text") && body.getString("expected_text") != text) throw ApiError(412, "상대가 답변을 바꿨어요. 새 답변을 읽고 다시 골라 주세요.")
                commitLike(this, user, peer.getId(), key, text)
                return matchInfo(this, user, peer.getId()).bytes()
            }
        }
        unavailable()
    }
    // Photo reads are allowed for any existing user, including unverified and suspended ones;
    // readAvatar decides visibility.
    if (parts.first() == "photos" && method == "GET") return readAvatar(this, user, parts.getOrNull(1)?.toLongOrNull() ?: unavailable())
    if (parts.first() == "verification" && method == "POST") {
        if (row.optBoolean("suspended")) throw ApiError(403, "이용이 정지된 계정이에요.")
        val attempts = bucket(data, "verificationAttempts")
        when (parts.getOrNull(1)) {
            "start" -> {
                // Each start issues a new 32-hex-character id and replaces any earlier attempt for
                // the user.
                val id = UUID.randomUUID().toString().replace("-", "")
                attempts.put(user.toString(), id)
                return profileObject("id" to id, "demo" to true).bytes()
            }
            "finish" -> {
                // finish must present the latest id, which is removed after success, so each
                // attempt works only once.
                if (!attempts.has(user.toString()) || attempts.getString(user.toString()) != body.optString("id")) throw ApiError(410, "시연 본인 확인을 다시 시작해 주세요.")
                attempts.remove(user.toString())
                row.put("verified", true).put("test_identity", true).put("phone_linked", true)
                return profileObject("ok" to true).bytes()
            }
            else -> unavailable()
        }
    }
    if (parts.first() != "me") return null
    // GET /api/me returns the full stored row.
    if (parts.size == 1 && method == "GET") return row.bytes()
    if (parts.size == 1 && method == "DELETE") {
        removePerson(this, row)
        return profileObject("ok" to true).bytes()
    }
    if (parts.getOrNull(1) !in listOf("profile", "preview", "publish", "photos")) return null
    // Suspended users may still read their data but cannot change their profile, publish state or
    // photos.
    if (row.optBoolean("suspended") && method != "GET") throw ApiError(403, "이용이 정지된 계정이에요.")
    when (parts.getOrNull(1)) {
        "profile" -> if (method == "PUT") return updateForm(row, body).bytes()
        "preview" -> if (method == "GET") return profileCard(row).card.bytes()
        "publish" -> if (method == "POST") {
            val published = body.getBoolean("published")
            if (published) {
                ready(row, row.getForm())
                // Publishing requires the client to send the preview_version of the current
                // preview card, so any profile change made after the preview was fetched gives
                // 412. Unpublishing skips both checks.
                if (profileCard(row).card.getString("preview_version") != body.optString("preview_version")) throw ApiError(412, "최신 카드를 확인한 뒤 소개를 시작해 주세요.")
            }
            return row.put("published", published).bytes()
        }
        "photos" -> {
            val photo = parts.getOrNull(2)?.toLongOrNull()
            if (photo == null && method == "POST" && parts.size == 2) return uploadAvatar(this, row, query.queryParameter("upload_id"), raw).bytes()
            val photos = row.photoObjects()
            val target = photos.firstOrNull { photo != null && it.getId() == photo } ?: unavailable()
            if (method == "DELETE" && parts.size == 3) {
                // A published profile must keep at least one photo.
                if (row.optBoolean("published") && photos.size == 1) fieldError("마지막 사진을 삭제하려면 소개를 먼저 멈춰 주세요.")
                // Only the entry is dropped; the JPEG file stays until purgeUnreferencedAvatars
                // runs.
                row.put("photos", JSONArray(photos.filter { photo == null || it.getId() != photo }))
                return profileObject("ok" to true).bytes()
            }
            if (method == "POST" && parts.getOrNull(3) == "primary") {
                // Setting a primary photo moves the chosen photo to the front and keeps the others
                // in their order.
                row.put("photos", JSONArray(listOf(target) + photos.filter { photo == null || it.getId() != photo }))
                return profileObject("ok" to true).bytes()
            }
        }
    }
    // Any /api/me subpath reached with an unsupported method, or naming a photo the user does not
    // have, ends here with 404.
    unavailable()
}
