/*
 * Serves an offline, JSON-backed version of the chat API: chatRequest splits the path, sends each
 * endpoint to a helper, and returns UTF-8 JSON bytes, raw evidence bytes, or null for a path it
 * does not handle. All state lives in the shared store.data object under rooms, blocks, likes and
 * reports, with nextRoomId, nextMessageId and nextReportId as counters, and the helpers change it
 * in place. Access is gated in two layers: canChat decides whether an account may chat at all, and
 * memberRoom, visibleRoom and activeRoom decide whether a given room can be reached. Reactions
 * bump a per-room revision cursor that clients poll, and message reports keep evidence that
 * purgeExpiredEvidence later strips.
 */
package kr.meltetia.app

import java.io.File
import java.time.Instant
import kotlin.math.max
import kotlin.math.min
import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONObject

/**
 * Retention of message-report evidence, added to the report time as 30 × 86,400 = 2,592,000
 * seconds.
 */
private const val EVIDENCE_DAYS = 30L
/**
 * The only emoji react accepts; reactionState also emits counts in this order, not in vote order.
 */
private val reactionChoices = listOf("❤️", "👍", "😂", "😮", "😢", "🎉")
/**
 * Get-or-create: a new object is attached to the parent before it is returned, so later writes to
 * it are stored in data.
 */
private fun chatMap(parent: JSONObject, key: String): JSONObject =
    parent.optJSONObject(key) ?: JSONObject().also { parent.put(key, it) }

/**
 * Same get-or-create rule as chatMap, for arrays.
 */
private fun chatList(parent: JSONObject, key: String): JSONArray =
    parent.optJSONArray(key) ?: JSONArray().also { parent.put(key, it) }

/**
 * Returns the values of all keys that hold objects; keys whose values are not objects (such as
 * counters) are skipped.
 */
private fun JSONObject.records(): List<JSONObject> =
    keys().asSequence().mapNotNull(this::optJSONObject).toList()

/**
 * Kotlin's toByteArray defaults to UTF-8.
 */
private fun encoded(json: JSONObject): ByteArray = json.toString().toByteArray()

/**
 * ISO-8601 UTC text, which inbox later turns back into an Instant with Instant.parse for sorting.
 */
private fun nowIso(): String = Instant.now().toString()

/**
 * Return type Nothing lets callers use it as an expression, for example after an if, and the
 * compiler treats the code after it as unreachable.
 */
private fun badRequest(detail: String): Nothing = throw ApiError(422, detail)

private fun missingRoom(): Nothing = throw ApiError(404, "대화방을 찾을 수 없어요.")

private fun missingMessage(): Nothing = throw ApiError(404, "이 대화에서 메시지를 찾을 수 없어요.")

private fun ok(): JSONObject = JSONObject().put("ok", true)

/**
 * Users are keyed by the decimal id string; returns null when the user or the users map is absent.
 */
private fun chatUser(store: OfflineStore, id: Long): JSONObject? =
    store.data.optJSONObject("users")?.optJSONObject(id.toString())

/**
 * A missing age reads as 0, so a profile without an age never passes the 19-or-older check.
 */
private fun canChat(user: JSONObject?): Boolean =
    user != null && user.optBoolean("verified") && user.optBoolean("approved") &&
        !user.optBoolean("suspended") && !user.restricted() && (user.optJSONObject("profile")?.optInt("age") ?: 0) >= 19

// An operator restriction (POST /api/demo/accounts/{id}/restrict) holds until restricted_until.
internal fun JSONObject.restricted(): Boolean =
    optString("restricted_until").let { it.isNotEmpty() && Instant.parse(it) > Instant.now() }

/**
 * Block keys are directional ("blocker/blocked"), but both orders are checked, so a single "3/7"
 * entry separates 3 and 7 both ways.
 */
fun OfflineStore.demoBlocked(a: Long, b: Long): Boolean {
    // No blocks map at all means nobody is blocked.
    return (data.optJSONObject("blocks") ?: return false).let {
        it.has("$a/$b") || it.has("$b/$a")
    }
}

/**
 * Rooms store the pair sorted, so (5, 1) and (1, 5) both match the room with user_low 1 and
 * user_high 5.
 */
fun OfflineStore.demoRoomId(a: Long, b: Long): Long? {
    return (data.optJSONObject("rooms") ?: return null)
        .records()
        .firstOrNull { it.getLong("user_low") == min(a, b) && it.getLong("user_high") == max(a, b) }
        ?.getLong("id")
}

/**
 * Returns the id of an existing room for the pair; creates one only when none exists.
 */
fun OfflineStore.ensureDemoRoom(a: Long, b: Long): Long {
    // An existing room is returned before the eligibility checks below, so those checks apply only
    // when a room is created.
    demoRoomId(a, b)?.let { return it }
    // Self-chat, an ineligible member, or a block in either direction refuses creation with 403.
    if (a == b || !canChat(chatUser(this, a)) || !canChat(chatUser(this, b)) ||
        demoBlocked(a, b)
    ) throw ApiError(403, "지금은 대화를 시작할 수 없어요.")
    val rooms = chatMap(data, "rooms")
    // Room ids come from a counter that starts at 1 and only grows, so ids of deleted rooms are
    // never reused.
    val id = data.optLong("nextRoomId", 1)
    data.put("nextRoomId", id + 1)
    // The "new" map flags both members as having an unseen connection; a member's flag is cleared
    // by POST rooms/{id}/opened.
    rooms.put(
        id.toString(),
        JSONObject()
            .put("id", id)
            .put("user_low", min(a, b))
            .put("user_high", max(a, b))
            .put("active", true)
            .put("created_at", nowIso())
            .put("new", JSONObject().put(a.toString(), true).put(b.toString(), true)),
    )
    return id
}

/**
 * Runs once per store: the seededConversation flag is set only at the end, so if any step throws
 * (for example, one of the two accounts fails canChat), the next call tries again.
 */
fun OfflineStore.seedDemoChat() {
    if (data.optBoolean("seededConversation")) return
    val first = 1L
    val second = 5L
    // Likes are seeded both ways, so inbox can build the anchor text for this room from both
    // entries.
    seedLike(this, first, second, "plans")
    seedLike(this, second, first, "alone")
    val rid = ensureDemoRoom(first, second)
    // appendMessage returns the stored message object itself, so setting read here marks the
    // greeting as seen by the peer.
    appendMessage(rid, first, "sample-greeting", "준서 님은 혼자 쉬는 날에 주로 뭘 하세요?").put("read", true)
    appendMessage(rid, second, "sample-reply", "저는 동네 산책을 자주 해요. 하린 님이 좋아하는 빵집도 궁금해요!")
    // Only user 1's "new" flag is cleared; user 5 still sees the seeded room as a new connection.
    memberRoom(this, first, rid).remove("new")
    data.put("seededConversation", true)
}

/**
 * Records from's like of one of to's profile answers under likes["from/to"], keeping the question
 * key and the option text chosen by the stored index.
 */
private fun seedLike(store: OfflineStore, from: Long, to: Long, key: String) {
    // checkNotNull throws IllegalStateException when the target user is missing.
    val values = checkNotNull(chatUser(store, to)).getJSONObject("profile").getJSONObject("values")
    val text = profileValues.first { it.key == key }.options[values.getInt(key)]
    chatMap(store.data, "likes").put("$from/$to", JSONObject().put("key", key).put("text", text))
}

/**
 * Cleans up after a user is removed: rooms whose peer account is also gone are deleted, other
 * rooms keep their record but lose messages and "new" flags and become inactive.
 */
fun OfflineStore.removeDemoConversations(user: Long) {
    val rooms = data.optJSONObject("rooms")
    rooms?.records()?.filter { user == it.getLong("user_low") || user == it.getLong("user_high") }?.forEach {
        if (chatUser(this, peerOf(it, user)) == null) {
            rooms?.remove(it.getLong("id").toString())
        } else {
            it.remove("messages")
            it.remove("new")
            it.put("active", false)
        }
    }
    // Keys are collected into a list before removal so the map is not changed while its key
    // iterator is still being read.
    listOf("blocks", "likes").forEach { name ->
        val map = data.optJSONObject(name) ?: return@forEach
        // The slash anchors the match: for user 1, "11/5" and "5/11" are kept and "1/5" and "5/1"
        // are removed.
        map.keys().asSequence()
            .filter { it.startsWith("$user/") || it.endsWith("/$user") }
            .toList()
            .forEach(map::remove)
    }
}

/**
 * Doubles as a membership check: a user who is neither member gets the same 404 as a missing room.
 */
private fun peerOf(room: JSONObject, user: Long): Long = when (user) {
    room.getLong("user_low") -> room.getLong("user_high")
    room.getLong("user_high") -> room.getLong("user_low")
    else -> missingRoom()
}

/**
 * A missing rooms map, a missing room and a non-member all give the same 404, so a caller cannot
 * probe other people's room ids.
 */
private fun memberRoom(store: OfflineStore, user: Long, rid: Long): JSONObject =
    (store.data.optJSONObject("rooms") ?: missingRoom()).optJSONObject(rid.toString())
        ?.also { room -> peerOf(room, user) } ?: missingRoom()

/**
 * A room is visible only while it is active, neither side has blocked the other, and the peer can
 * still chat.
 */
private fun visibleRoom(store: OfflineStore, user: Long, room: JSONObject): Boolean {
    val peer = peerOf(room, user)
    return room.optBoolean("active") && !store.demoBlocked(user, peer) &&
        canChat(chatUser(store, peer))
}

/**
 * Like memberRoom, but also requires the caller to pass canChat and the room to be visible;
 * endpoints that read or write room content go through this.
 */
fun OfflineStore.activeRoom(user: Long, rid: Long): JSONObject {
    val room = memberRoom(this, user, rid)
    if (!canChat(chatUser(this, user)) || !visibleRoom(this, user, room)) {
        throw ApiError(403, "종료된 대화예요.")
    }
    return room
}

/**
 * False when no room exists for the pair; otherwise the same test activeRoom applies, without
 * throwing.
 */
fun OfflineStore.demoRoomActive(user: Long, peer: Long): Boolean {
    val rid = demoRoomId(user, peer) ?: return false
    return canChat(chatUser(this, user)) && visibleRoom(this, user, memberRoom(this, user, rid))
}

/**
 * Writes a block in user's direction only, which demoBlocked reads in both directions, and
 * deactivates the pair's room if there is one.
 */
private fun closePair(store: OfflineStore, user: Long, peer: Long) {
    chatMap(store.data, "blocks").put("$user/$peer", true)
    store.demoRoomId(user, peer)?.let { memberRoom(store, user, it).put("active", false) }
}

/**
 * Returns an empty list when there are no rooms or no such room; unlike activeRoom it checks no
 * membership.
 */
fun OfflineStore.roomMessages(rid: Long): List<JSONObject> {
    return (data.optJSONObject("rooms") ?: return emptyList())
        .optJSONObject(rid.toString())
        ?.socialObjects("messages") ?: emptyList()
}

/**
 * Every append goes through activeRoom, so messages cannot be added to an ended, blocked or hidden
 * room. Text is not validated here; sendText checks it.
 */
fun OfflineStore.appendMessage(
    rid: Long,
    user: Long,
    clientId: String,
    text: String,
): JSONObject {
    val room = activeRoom(user, rid)
    // Checked after the access check, so a caller without access gets 403 even with a bad client
    // id.
    if (clientId.length !in 1..80) badRequest("메시지 전송 번호를 확인해 주세요.")
    // Message ids come from one counter shared by all rooms, so ids grow with send order and
    // history can page by id.
    val id = data.optLong("nextMessageId", 1)
    data.put("nextMessageId", id + 1)
    // The object is appended to the room's messages and returned as the same instance.
    return JSONObject()
        .put("id", id)
        .put("room_id", rid)
        .put("sender_id", user)
        .put("client_id", clientId)
        .put("text", text)
        .put("created_at", nowIso())
        .also { chatList(room, "messages").put(it) }
}

/**
 * Votes map each user id to one emoji, so each user counts at most once. With votes
 * {"1":"👍","5":"👍"}, user 1 gets one entry with count 2 and mine true.
 */
private fun reactionState(user: Long, message: JSONObject): JSONObject {
    val votes = message.optJSONObject("votes")
    val choices = votes?.keys()?.asSequence()?.map(votes::getString)?.toList().orEmpty()
    val reactions = JSONArray()
    for (emoji in reactionChoices) {
        val count = choices.count { it == emoji }
        // Emoji with no votes are left out, so a message without reactions returns an empty array.
        if (count > 0) reactions.put(
            JSONObject()
                .put("emoji", emoji)
                .put("count", count)
                .put("mine", votes?.optString(user.toString()) == emoji),
        )
    }
    // reaction_revision is 0 for a message that was never reacted to.
    return JSONObject()
        .put("message_id", message.getLong("id"))
        .put("reaction_revision", message.optLong("reaction_revision"))
        .put("reactions", reactions)
}

/**
 * Builds the client view of a message: its reaction summary plus the listed fields that are
 * present; other stored fields such as room_id, read and votes are not sent.
 */
fun OfflineStore.messageFor(user: Long, message: JSONObject): JSONObject {
    val view = reactionState(user, message)
    // The message id is added below as id, so message_id is dropped.
    view.remove("message_id")
    listOf(
        "id",
        "sender_id",
        "text",
        "created_at",
        "client_id",
        "image",
        "limited_image",
        "voice",
    ).forEach { if (message.has(it)) view.put(it, message[it]) }
    return view
}

/**
 * Lists every room the user belongs to, including hidden ones; hidden rooms carry only placeholder
 * peer details.
 */
private fun inbox(store: OfflineStore, user: Long): List<JSONObject> {
    if (!canChat(chatUser(store, user))) throw ApiError(403, "성인 확인과 가입 승인이 필요해요.")
    val rooms = store.data.optJSONObject("rooms")?.records()
        ?.filter { user == it.getLong("user_low") || user == it.getLong("user_high") }
        .orEmpty()
    val likes = store.data.optJSONObject("likes")
    // Each room starts with blank peer details; the also block fills them in only when the room is
    // visible.
    return rooms.map { room ->
            val rid = room.getLong("id")
            val peer = peerOf(room, user)
            val visible = visibleRoom(store, user, room)
            JSONObject()
                .put("id", rid)
                .put("active", visible)
                .put("created_at", room.getString("created_at"))
                .put("peer_id", if (visible) peer else -rid)
                .put("peer_name", "")
                .put("anchor", "")
                .put("new_connection", visible && room.optJSONObject("new")?.has(user.toString()) == true)
                .put("last_message", "")
                .also {
                    if (!visible) return@also
                    // Not null here: visibleRoom already required canChat on this user, and
                    // canChat rejects null.
                    val peerUser = chatUser(store, peer)!!
                    val messages = room.socialObjects("messages")
                    val last = messages.lastOrNull()
                    val liked = likes?.optJSONObject("$user/$peer")
                    val likedBy = likes?.optJSONObject("$peer/$user")
                    // Uses the peer's first photo URL, or an empty string when there are no
                    // photos.
                    it.put("peer_name", peerUser.optJSONObject("profile")?.optString("nickname").orEmpty())
                        .put(
                            "peer_photo",
                            peerUser.optJSONArray("photos")
                                ?.optJSONObject(0)
                                ?.optString("url")
                                .orEmpty(),
                        )
                        .put("liked_answer", liked)
                        .put("peer_liked_answer", likedBy)
                        .put(
                            "anchor",
                            listOfNotNull(likedBy?.optString("text"), liked?.optString("text")).distinct().joinToString(" / "),
                        )
                        .put("last_at", last?.getString("created_at") ?: room.getString("created_at"))
                        .put("last_message", last?.getString("text").orEmpty())
                        .put("unread_count", messages.count { msg -> msg.getLong("sender_id") != user && !msg.optBoolean("read") })
                    if (last != null) it.put("last_from_me", last.getLong("sender_id") == user)
                }
        }
        .sortedWith(
            compareByDescending<JSONObject> { Instant.parse(it.optString("last_at", it.getString("created_at"))) }
                .thenByDescending { it.getLong("id") },
        )
}

/**
 * True when any visible room of the user still carries the user's "new" flag.
 */
private fun newConnection(store: OfflineStore, user: Long): Boolean {
    if (!canChat(chatUser(store, user))) throw ApiError(403, "성인 확인과 가입 승인이 필요해요.")
    return (store.data.optJSONObject("rooms")?.records() ?: emptyList()).any {
        it.optJSONObject("new")?.has(user.toString()) == true && visibleRoom(store, user, it)
    }
}

/**
 * Has three modes. latest or before returns up to 50 of the newest messages (below before when
 * given). reaction_after returns reaction changes plus new messages. Otherwise it returns up to
 * 200 messages after the id in after.
 */
private fun history(store: OfflineStore, user: Long, room: JSONObject, query: HttpUrl): JSONObject {
    val messages = room.socialObjects("messages")
    val before = query.queryParameter("before")?.toLongOrNull()
    // A missing or non-numeric after reads as 0, which matches every message because ids start at
    // 1.
    val after = query.queryParameter("after")?.toLongOrNull() ?: 0L
    val reactionAfter = query.queryParameter("reaction_after")?.toLongOrNull()
    val latest = query.queryParameter("latest") == "true"
    // Clients that do not ask for reactions still get the room's current cursor.
    val result = JSONObject().put("reaction_cursor", room.optLong("reaction_cursor"))
    val prior = when {
        // has_older is judged before trimming: with before=120 and 80 older messages it is true,
        // and the 50 newest of them are returned.
        latest || before != null -> messages.filter { before == null || it.getLong("id") < before }
            .also { result.put("has_older", it.size > 50) }.takeLast(50)
        reactionAfter != null -> {
            // Up to 200 changed messages in revision order; the cursor moves to the last one
            // included, so a client with more pending changes picks up the rest on its next call.
            val updates = messages.filter { it.optLong("reaction_revision") > reactionAfter }
                .sortedBy { it.getLong("reaction_revision") }
                .take(200)
            result.put("reaction_updates", JSONArray(updates.map { reactionState(user, it) }))
                .put("reaction_cursor", updates.lastOrNull()?.getLong("reaction_revision") ?: reactionAfter)
            messages.filter { it.getLong("id") > after }.take(200)
        }
        else -> messages.filter { it.getLong("id") > after }.take(200)
    }
    return result.put("items", JSONArray(prior.map { store.messageFor(user, it) }))
}

/**
 * Idempotent send: a retry with the same sender and client_id returns the stored message instead
 * of adding a second copy.
 */
private fun sendText(store: OfflineStore, user: Long, room: JSONObject, body: JSONObject): JSONObject {
    val text = body.optString("text").trim()
    val clientId = body.optString("client_id")
    // Counts code points after trimming, so an emoji counts as one character and blank text is
    // rejected.
    if (text.codePointCount(0, text.length) !in 1..2000) badRequest("메시지는 1자에서 2000자까지 보낼 수 있어요.")
    var existing = room.socialObjects("messages").firstOrNull {
        it.getLong("sender_id") == user && it.getString("client_id") == clientId
    }
    // Reusing a client id is allowed only for the same text on a message without media; anything
    // else is a 409 conflict.
    if (existing != null && (existing.getString("text") != text || existing.has("image") ||
            existing.has("limited_image") || existing.has("voice"))) {
        throw ApiError(409, "같은 전송 번호에 다른 메시지를 사용할 수 없어요.")
    }
    if (existing == null) existing = store.appendMessage(room.getLong("id"), user, clientId, text)
    return store.messageFor(user, existing)
}

/**
 * Marks the peer's messages as read, either an explicit list of ids or everything up to and
 * including through_id.
 */
private fun readMessages(user: Long, room: JSONObject, body: JSONObject): JSONObject {
    val incoming = room.socialObjects("messages").filter { it.getLong("sender_id") != user }
    val selected = body.optJSONArray("message_ids")?.let { ids ->
        if (ids.length() !in 1..200 || body.has("through_id")) badRequest("확인할 메시지를 다시 선택해 주세요.")
        val wanted = List(ids.length(), ids::optLong).toSet()
        // Any id that is not an incoming message in this room, such as one of the caller's own
        // messages, makes the sizes differ and gives 404.
        incoming.filter { wanted.contains(it.getLong("id")) }.also { if (it.size != wanted.size) missingMessage() }
    } ?: run {
        // A missing through_id reads as 0, which matches no message and so gives 404.
        val through = body.optLong("through_id")
        if (!incoming.any { it.getLong("id") == through }) missingMessage()
        incoming.filter { it.getLong("id") <= through }
    }
    selected.forEach { it.put("read", true) }
    return ok()
}

/**
 * Sets, changes or clears (JSON null) the caller's one reaction on a message.
 */
private fun react(user: Long, room: JSONObject, message: JSONObject, body: JSONObject): JSONObject {
    // The emoji key must be present, even if it is null.
    if (!body.has("emoji")) badRequest("보낼 반응을 골라 주세요.")
    val emoji = if (body.isNull("emoji")) null else body.optString("emoji")
    if (emoji != null && emoji !in reactionChoices) badRequest("보낼 반응을 다시 골라 주세요.")
    val votes = chatMap(message, "votes")
    // A missing vote reads as null, so clearing with no vote set, or repeating the same emoji,
    // changes nothing and does not bump the cursor.
    if (votes.opt(user.toString()) != emoji) {
        if (emoji == null) votes.remove(user.toString()) else votes.put(user.toString(), emoji)
        // Each real change takes the room's next revision (for example 4 to 5) and stamps it on
        // the message, which history's reaction_after mode reads.
        val revision = room.optLong("reaction_cursor") + 1
        room.put("reaction_cursor", revision)
        message.put("reaction_revision", revision)
    }
    return reactionState(user, message)
}

// Only existing files inside the store directory are accepted.
private fun evidenceFile(store: OfflineStore, report: JSONObject): File? {
    val relative = report.optString("evidence_file")
    // Reports without evidence have no file.
    if (relative.isBlank()) return null
    val base = store.files.canonicalFile
    val file = File(base, relative).canonicalFile
    return file.takeIf { it.toPath().startsWith(base.toPath()) && it.isFile }
}

/**
 * For each report whose expiry has passed, deletes its evidence file and strips the snapshot
 * fields; the report record itself stays.
 */
private fun purgeExpiredEvidence(store: OfflineStore) {
    val now = Instant.now().epochSecond
    (store.data.optJSONObject("reports") ?: return).records().forEach { report ->
        if (!report.has("expires_at") || report.getLong("expires_at") > now) return@forEach
        // If the file exists but cannot be deleted, the fields are kept so a later pass tries
        // again.
        if (evidenceFile(store, report)?.delete() == false) return@forEach
        listOf("expires_at", "evidence_file", "message_id", "text", "sent_at").forEach(report::remove)
    }
}

/**
 * Files a report against a profile, a room or a single message; only message reports may also
 * block, and only they keep evidence.
 */
private fun report(
    store: OfflineStore,
    user: Long,
    peer: Long,
    rid: Long?,
    mid: Long?,
    body: JSONObject,
): JSONObject {
    val reason = body.optString("reason").trim()
    // Reason length is counted in code points after trimming, 1 to 1000.
    if (reason.codePointCount(0, reason.length) !in 1..1000) badRequest("신고 사유를 1자에서 1000자까지 입력해 주세요.")
    val clientId = body.optString("client_id")
    val block = mid != null && body.optBoolean("block")
    // The scope string identifies the target and, for messages, the block choice; it is compared
    // on a retry.
    val scope = when {
        mid != null -> "message/$rid/$mid/$block"
        rid != null -> "room/$rid"
        else -> "profile/$peer"
    }
    val reports = chatMap(store.data, "reports")
    // A retry with the same reporter and a non-blank client_id returns the first report's id
    // instead of filing again, as long as scope and reason match; otherwise it is a 409.
    reports.records().firstOrNull {
        clientId.isNotBlank() && it.getLong("reporter_id") == user && it.optString("client_id") == clientId
    }?.let {
        if (it.getString("scope") != scope || it.getString("reason") != reason) {
            throw ApiError(409, "이미 사용한 접수 번호예요.")
        }
        return JSONObject().put("id", it.getLong("id")).put("blocked", block)
    }
    // A message report needs the room to still be active and the message to have been sent by the
    // peer; the caller's own messages cannot be reported.
    val target = if (mid != null && rid != null) {
        store.activeRoom(user, rid).socialObjects("messages")
            .firstOrNull { it.getLong("id") == mid && it.getLong("sender_id") == peer } ?: missingMessage()
    } else {
        null
    }
    // The id is taken here but the counter moves only after the report is stored, so a failed
    // lookup above uses no id.
    val id = store.data.optLong("nextReportId", 1)
    val item = JSONObject()
        .put("id", id)
        .put("scope", scope)
        .put("reason", reason)
        .put("client_id", clientId)
        .put("reporter_id", user)
        .put("target_id", peer)
        .put("blocked", block)
        .put("created_at", nowIso())
        .put("status", "open")
        .put("room_id", rid)
        .put(
            "kind",
            when {
                target == null -> if (rid == null) "profile" else "room"
                target.has("voice") -> "voice"
                target.has("image") || target.has("limited_image") -> "image"
                else -> "text"
            },
        )
    // Message reports keep a copy of the text and send time that expires after EVIDENCE_DAYS; a
    // media snapshot path is stored only when snapshotMediaEvidence returns one.
    if (target != null) {
        item.put("message_id", mid)
            .put("text", target.getString("text"))
            .put("sent_at", target.getString("created_at"))
            .put("expires_at", Instant.now().epochSecond + EVIDENCE_DAYS * 86_400)
        snapshotMediaEvidence(store, id, target)?.let { item.put("evidence_file", it) }
    }
    reports.put(id.toString(), item)
    store.data.put("nextReportId", id + 1)
    // A block also ends the room, after the report is stored.
    if (block) closePair(store, user, peer)
    return JSONObject().put("id", id).put("blocked", block)
}

/**
 * Handles the /api/demo/reports endpoints; expired evidence is purged first on every call, so no
 * response includes it.
 */
private fun operatorReport(store: OfflineStore, method: String, parts: List<String>): ByteArray? {
    purgeExpiredEvidence(store)
    val reports = store.data.optJSONObject("reports")
    // GET /api/demo/reports lists all reports, highest id first.
    if (parts.size == 3 && method == "GET") {
        return encoded(
            JSONObject().put(
                "items",
                JSONArray(
                    (reports?.records() ?: emptyList())
                        .sortedByDescending { it.getLong("id") }
                        .map {
                            // Each entry is rebuilt from its JSON text, so removing fields from
                            // the view leaves the stored report unchanged.
                            JSONObject(it.toString()).also { view ->
                                view.remove("client_id")
                                view.remove("evidence_file")
                                // evidence_url is given only while the evidence is unexpired and
                                // its file is inside the store directory.
                                if (it.optLong("expires_at") > Instant.now().epochSecond &&
                                    evidenceFile(store, it) != null
                                ) view.put("evidence_url", "/api/demo/reports/${it.getLong("id")}/evidence")
                            }
                        },
                ),
            ),
        )
    }
    // Only /api/demo/reports/{id}/review and /api/demo/reports/{id}/evidence remain; other shapes
    // return null.
    if (parts.size != 5) return null
    val item = reports?.optJSONObject(parts[3]) ?: throw ApiError(404, "신고를 찾을 수 없어요.")
    return when {
        method == "POST" && parts[4] == "review" -> {
            item.put("status", "reviewed")
            encoded(ok())
        }
        method == "GET" && parts[4] == "evidence" -> {
            // Reports without evidence have no expires_at, read as 0, and get the same expired
            // 404.
            if (item.optLong("expires_at") <= Instant.now().epochSecond) {
                throw ApiError(404, "신고 자료 보관 기간이 지났어요.")
            }
            evidenceFile(store, item)?.readBytes() ?: throw ApiError(404, "신고한 파일을 찾을 수 없어요.")
        }
        else -> null
    }
}

/**
 * Returns null for any route it does not handle. Rooms, connections, blocks and reports are served
 * for the given user; /api/demo/reports goes to the operator handlers.
 */
fun OfflineStore.chatRequest(
    user: Long,
    method: String,
    path: String,
    query: HttpUrl,
    body: JSONObject,
    raw: ByteArray,
): ByteArray? {
    val parts = path.trim('/').split('/')
    if (parts.size < 2 || parts[0] != "api") return null
    // Operator routes are dispatched before any check on the user.
    if (parts.take(3) == listOf("api", "demo", "reports")) return operatorReport(this, method, parts)
    if (parts[1] !in listOf("rooms", "connections", "blocks", "reports")) return null
    // Exact paths are compared here, so a trailing slash is not matched.
    if (path == "/api/connections/summary" && method == "GET") {
        return encoded(JSONObject().put("has_new", newConnection(this, user)))
    }
    if (path == "/api/rooms" && method == "GET") {
        return encoded(JSONObject().put("items", JSONArray(inbox(this, user))))
    }
    // Every remaining route needs a numeric id in the third segment.
    val id = parts.getOrNull(2)?.toLongOrNull() ?: return null
    if (!canChat(chatUser(this, user))) throw ApiError(403, "성인 확인과 가입 승인이 필요해요.")
    if (parts.size == 3 && parts[1] in listOf("blocks", "reports") && method == "POST") {
        // A negative id refers to a room rather than a user.
        val rid = if (id < 0) -id else null
        // For a room reference the peer comes from the room, which also requires the caller to be
        // a member.
        val peer = rid?.let { peerOf(memberRoom(this, user, it), user) } ?: id
        // A user id that matches no account is accepted only when report_ref equals
        // "demo-{user}-{peer}" for this caller and target.
        if (peer == user || (rid == null && chatUser(this, peer) == null && body.optString("report_ref") != "demo-$user-$peer")) throw ApiError(404, "상대를 찾을 수 없어요.")
        if (parts[1] == "reports") return encoded(report(this, user, peer, rid, null, body))
        closePair(this, user, peer)
        return encoded(ok())
    }
    if (parts[1] != "rooms" || parts.size < 4) return null
    val action = parts[3]
    // Report, block and leave use memberRoom, so they also work on rooms that have ended; leave
    // only sets active to false.
    if (parts.size == 4 && method == "POST" && action in listOf("report", "block", "leave")) {
        val room = memberRoom(this, user, id)
        val peer = peerOf(room, user)
        when (action) {
            "report" -> return encoded(report(this, user, peer, id, null, body))
            "block" -> closePair(this, user, peer)
            else -> room.put("active", false)
        }
        return encoded(ok())
    }
    // These actions need an active, visible room.
    if (parts.size == 4 && action in listOf("opened", "read", "messages")) {
        val room = activeRoom(user, id)
        return encoded(
            when {
                // Clears only the caller's "new" flag; the peer's is kept.
                action == "opened" && method == "POST" -> {
                    room.optJSONObject("new")?.remove(user.toString())
                    ok()
                }
                action == "read" && method == "POST" -> readMessages(user, room, body)
                action == "messages" && method == "GET" -> history(this, user, room, query)
                action == "messages" && method == "POST" -> sendText(this, user, room, body)
                else -> return null
            },
        )
    }
    // Only /api/rooms/{id}/messages/{mid}/reaction and /api/rooms/{id}/messages/{mid}/report
    // remain.
    if (parts.size != 6 || action != "messages") return null
    val mid = parts[4].toLongOrNull() ?: return null
    return when {
        parts[5] == "reaction" && method == "PUT" -> {
            val room = activeRoom(user, id)
            val message = room.socialObjects("messages").firstOrNull { it.getLong("id") == mid }
                ?: missingMessage()
            encoded(react(user, room, message, body))
        }
        // Membership is checked here to find the peer; report then looks the message up again
        // through activeRoom.
        parts[5] == "report" && method == "POST" -> encoded(
            report(this, user, peerOf(memberRoom(this, user, id), user), id, mid, body),
        )
        else -> null
    }
}
