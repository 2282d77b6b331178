/*
 * Keeps one account's profile edits in SharedPreferences as a draft log of edited values, the
 * server values they were based on, and a set of fields under review, and exposes Compose state
 * derived from that log. Every mutation follows the same path: readLog loads a fresh log, the
 * method changes it, and persist writes it back and calls reflect to rebuild form, reviewKeys,
 * textDrafts and hasPending over the server profile in me. Non-text edits go out through a
 * debounced background job; text drafts, meeting preferences and conflict resolutions are sent
 * explicitly. All sends pass through submit and then accept, under profileSaveLock, and accept
 * merges the server reply back into the log.
 */
package kr.meltetia.app

import android.content.Context
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Minimum server merge version required before edits are submitted. */
private const val profileMergeVersion = 1

/** Profile draft bound to one account, server and token. */
class ProfileDraft(val api: Api, context: Context, initial: JSONObject) {
    /**
     * The preference file name comes from api.prefName, and storageKey below prefixes every key
     * this class writes, so clear can find them all by prefix.
     */
    private val prefs = context.getSharedPreferences(
        api.prefName("profile-drafts"),
        Context.MODE_PRIVATE
    )
    private val ownerId = initial["id"].toString()
    private val ownerOrigin = api.baseUrl
    private val storageKey = "${api.draftOrigin}|$ownerId"
    private val verificationKey = "$storageKey|verification"
    /**
     * A deep copy made by a string round-trip, so later changes to form or me never alter this
     * snapshot.
     */
    private val initialServer = JSONObject(initial.getJSONObject("profile").toString())

    /** Last confirmed server profile. */
    var me by mutableStateOf(initial)
        private set
    /** Server profile with local edits overlaid for display. */
    var form by mutableStateOf(initialServer)
        private set
    /** Bumped after each staged non-text edit. */
    var revision by mutableIntStateOf(0)
        private set
    /** True while non-text edits wait to be saved. */
    var hasPending by mutableStateOf(false)
        private set
    /**
     * Captured once and compared in owns and the save loop. The token is not part of storageKey,
     * and checkOwner does not compare it.
     */
    private val bearer = api.token
    /** Text fields that have unsent local drafts. */
    var textDrafts by mutableStateOf(setOf<String>())
        private set
    /** Fields whose local edits conflict with the server and need review. */
    var reviewKeys by mutableStateOf(listOf<String>())
        private set
    var saveError by mutableStateOf("")
        private set

    /**
     * Runs after the state properties above are initialized, because persist calls reflect, which
     * reads me and writes form and the other observable fields. It reconciles the stored log with
     * the server profile this draft was created with.
     */
    init {
        val log = readLog()
        for (key in log.edits.keys().asSequence().toList()) {
            if (!log.bases.has(key)) {
                // Edits without a recorded base are dropped if they already match the server, else reviewed.
                if (jsonEqual(log.edits.opt(key), initialServer.opt(key))) {
                    log.remove(key)
                    continue
                }
                log.review.add(key)
            }
        }
        // Text drafts with a base are resolved three ways. For base "A", server "B" and edit "C",
        // the draft is kept and marked for review because the server moved. For base "A", server
        // "A" and edit "C", it is kept unreviewed. An edit equal to either the server or the base
        // is removed.
        for (key in profileTextKeys) {
            if (log.edits.has(key) && log.bases.has(key)) {
                val live = initialServer.optString(key)
                val desired = log.edits.getString(key)
                val old = log.bases.optString(key)
                if (desired != live && desired != old) {
                    if (old != live) log.review.add(key)
                    continue
                }
                log.remove(key)
            }
        }
        persist(log)
    }

    fun owns(account: String, origin: String, token: String): Boolean =
        ownerId == account && ownerOrigin == origin && bearer == token

    val textDraftLabel: String?
        get() = when {
            // Two entries means both text fields have drafts.
            textDrafts.size == 2 -> "닉네임과 한 문장 초안 있음"
            "nickname" in textDrafts -> "닉네임 초안 있음"
            "bio" in textDrafts -> "한 문장 초안 있음"
            else -> null
        }

    var verificationId: String?
        get() = prefs.getString(verificationKey, null)
        set(value) {
            prefs.edit().putString(verificationKey, value).apply()
        }

    private fun readLog(): DraftLog {
        // A missing preference reads as an empty object, so a first run starts with an empty log.
        fun read(suffix: String) = JSONObject(prefs.getString(storageKey + suffix, "{}") ?: "{}")
        return DraftLog(
            read(""),
            read("|base"),
            (prefs.getStringSet("$storageKey|review", emptySet()) ?: emptySet()).toMutableSet()
        )
    }

    /** Overlay the local edits on the server profile and refresh the observable state. */
    private fun reflect(log: DraftLog) {
        val server = me.getJSONObject("profile")
        // Built from a string copy so overlaying edits does not mutate me.
        val nextForm = JSONObject(server.toString())
        log.edits.keys().forEach { field ->
            nextForm.put(
                field,
                localOverlay(field, log.bases.opt(field), log.edits[field], server.opt(field))
            )
        }
        form = nextForm
        reviewKeys = log.review.sorted()
        textDrafts = profileTextKeys.filterTo(mutableSetOf()) { log.edits.has(it) }
        // Only non-text edits count as pending, because text drafts are never sent by the
        // background save.
        hasPending = log.edits.keys().asSequence().any { it !in profileTextKeys }
    }

    private fun persist(log: DraftLog) {
        prefs.edit()
            .putString(storageKey, log.edits.toString())
            .putString("$storageKey|base", log.bases.toString())
            .putStringSet("$storageKey|review", log.review.toSet())
            .apply()
        reflect(log)
    }

    /** Stage a local edit; non-text fields are saved in the background. */
    fun set(key: String, value: Any) {
        // Lists are stored as JSONArray so that they serialize into the log like server arrays.
        val staged = if (value is List<*>) JSONArray(value) else value
        // On a published profile, a topic edit is ignored unless it is an array of exactly two
        // items. A value that is not a list fails the check too.
        if (key == "important" && me.optBoolean("published") &&
            (staged as? JSONArray)?.length() != 2
        ) return
        val log = readLog()
        // The base is recorded only on the first edit of a key, so it stays the server value from
        // when editing began, even across several edits.
        if (!log.edits.has(key)) log.bases.put(
            key,
            me.getJSONObject("profile").opt(key) ?: JSONObject.NULL
        )
        log.edits.put(key, staged)
        // Typing a text field back to its server value drops the draft instead of keeping an edit
        // that changes nothing.
        if (key in profileTextKeys && value == me.getJSONObject("profile").optString(key))
            log.remove(key)
        persist(log)
        // Text edits wait for applyTextDrafts; only other fields bump revision and trigger a save.
        if (key !in profileTextKeys) {
            revision++
            scheduleSave()
        }
    }
    /**
     * Touched only by scheduleSave; saveRequested lets calls made while the job runs be folded
     * into its next loop pass.
     */
    private var saveJob: Job? = null
    private var saveRequested = false

    /** Debounced background save; only one save job runs at a time. */
    fun scheduleSave() {
        if (!hasPending) return
        saveRequested = true
        // A running job picks up the request through saveRequested, so a second job is never
        // started.
        if (saveJob?.isActive == true) return
        saveJob = profileWrites.launch {
            // The delay doubles after each failed attempt: 450, 900, 1800 and so on, capped at 30
            // 000 ms. A success resets it to 450.
            var delayMs = 450L
            while (saveRequested) {
                delay(delayMs)
                val current = api.userId == ownerId &&
                    api.baseUrl == ownerOrigin &&
                    api.token == bearer
                // Stops quietly once the API has switched account, server or token, leaving the
                // log on the device.
                if (!current) break
                saveRequested = false
                try {
                    // Runs with allowUnresolved so the background pass sends what is valid and
                    // never throws the validation or conflict errors meant for an explicit flush.
                    flush(allowUnresolved = true)
                    saveError = ""
                    delayMs = 450L
                } catch (error: IOException) {
                    saveError = error.localizedMessage
                        ?: "기기에 저장했어요. 연결되면 다시 반영해요."
                    // API errors below status 500 are not retried automatically. The loop goes on
                    // only if another scheduleSave set saveRequested again.
                    if (error is ApiError && error.status < 500) continue
                    saveRequested = true
                    delayMs = (delayMs * 2).coerceAtMost(30_000)
                } catch (error: IllegalStateException) {
                    // An older server is reported like an API error and is not retried.
                    saveError = error.localizedMessage.orEmpty()
                }
            }
        }
    }

    fun replaceMe(updated: JSONObject) {
        me = updated
        reflect(readLog())
    }

    private fun checkOwner() {
        // Compares user id and base URL only.
        check(api.userId == ownerId && api.baseUrl == ownerOrigin) {
            "저장하려면 이 계정으로 다시 로그인해 주세요."
        }
    }

    @Throws(JSONException::class)
    private suspend fun submit(changed: JSONObject, bases: JSONObject): JSONObject {
        checkOwner()
        check(me.optInt("profile_merge_version") >= profileMergeVersion) {
            "현재 서버는 이전 버전이에요. 서버 업데이트 후 편집 내용을 저장해 주세요."
        }
        // The sent object is copied before "_base" is added, so the caller's changed object is not
        // modified.
        return api.put("/api/me/profile", JSONObject(changed.toString()).put("_base", bases))
    }

    /**
     * Merges a save response into the current log. Each sent field is compared with the log as it
     * is now, because the user may have edited it while the request was in flight.
     */
    @Throws(JSONException::class)
    private fun accept(
        response: JSONObject,
        sent: JSONObject,
        sentBases: JSONObject,
        editsAtSend: JSONObject
    ) {
        checkOwner()
        val log = readLog()
        val conflicts = response.pStrings("profile_conflicts")
        val serverProfile = response.getJSONObject("profile")
        sent.keys().forEach { field ->
            val serverValue = serverProfile.opt(field) ?: JSONObject.NULL
            val conflict = field in conflicts
            // editsAtSend came from an earlier readLog, so it holds the values actually sent. A
            // difference means the field was edited again during the request.
            val changedWhileSaving =
                log.edits.has(field) && !jsonEqual(editsAtSend.opt(field), log.edits.opt(field))
            val draftAfterServer = when {
                // On a reported conflict, the sent value is overlaid on the new server value and
                // the field is kept as a draft. Otherwise the server value is taken as settled.
                conflict -> localOverlay(field, sentBases.opt(field), sent[field], serverValue)
                else -> serverValue
            }
            val next = when {
                changedWhileSaving -> localOverlay(
                    field, editsAtSend.opt(field) ?: sentBases.opt(field), log.edits[field], draftAfterServer
                )
                else -> draftAfterServer
            }
            // For a field sent without conflict and not edited again, next equals the server
            // value, so the draft is dropped. Any kept draft is rebased on the server value.
            if (jsonEqual(next, serverValue)) {
                log.remove(field)
            } else {
                log.edits.put(field, next)
                log.bases.put(field, serverValue)
                if (conflict) log.review.add(field) else log.review.remove(field)
            }
        }
        // The whole response replaces me, so callers rely on it carrying the same shape as
        // /api/me, including "profile".
        me = response
        persist(log)
    }

    private fun unfinishedPublishedTopics(log: DraftLog) =
        me.optBoolean("published") && log.edits.has("important") &&
            (log.edits.optJSONArray("important")?.length() != 2)

    private fun invalidDraftKeys(log: DraftLog): Set<String> {
        val current = me.getJSONObject("profile")
        // A missing draft age falls back to the server value. A value missing in both reads as 0,
        // which is out of range.
        val lower = log.edits.optInt("age_min", current.optInt("age_min"))
        val upper = log.edits.optInt("age_max", current.optInt("age_max"))
        val invalid = mutableSetOf<String>()
        // Ages must lie in 19..110 inclusive, with min not above max. For example, min 30 and max
        // 25 marks both keys invalid.
        if (lower !in 19..<111 || upper !in 19..<111 || lower > upper)
            invalid += listOf("age_min", "age_max")
        // The required-field checks apply only while the profile is published.
        if (me.optBoolean("published")) {
            listOf("region", "gender", "relationship").forEach {
                if (log.edits.has(it) && log.edits.optString(it).isBlank()) invalid += it
            }
            if (log.edits.optJSONArray("seek_genders")?.length() == 0) invalid += "seek_genders"
            if (unfinishedPublishedTopics(log)) invalid += "important"
        }
        return invalid
    }

    val invalidEdits: Boolean get() = invalidDraftKeys(readLog()).isNotEmpty()

    /** Local-only escape hatch for an unfinished topic edit on a published card. */
    fun discardUnfinishedTopics() {
        checkOwner()
        val log = readLog()
        if (unfinishedPublishedTopics(log)) {
            log.remove("important")
            persist(log)
        }
    }

    private suspend fun sendOutbox() {
        val log = readLog()
        val invalid = invalidDraftKeys(log)
        val sent = JSONObject()
        val bases = JSONObject()
        // Only non-text, unreviewed, valid edits that have a base are sent. The rest stay in the
        // log untouched.
        log.edits.keys().forEach { field ->
            if (field !in profileTextKeys && field !in log.review && log.bases.has(field) &&
                field !in invalid
            ) {
                sent.put(field, log.edits[field])
                bases.put(field, log.bases[field])
            }
        }
        if (sent.length() > 0) accept(submit(sent, bases), sent, bases, log.edits)
        else reflect(log)
    }

    /** Send the local outbox under the save lock. */
    suspend fun flush(allowUnresolved: Boolean = false) {
        // The outbox is sent before validation, so valid fields are saved even when the checks
        // below then throw.
        profileSaveLock.withLock {
            sendOutbox()
            if (!allowUnresolved && unfinishedPublishedTopics(readLog()))
                throw IOException("카드는 기존 두 주제로 공개 중이에요. 연애 가치관에서 이 기기의 두 주제를 완성해 주세요.")
            if (!allowUnresolved && invalidEdits)
                throw IOException("기기에 남겨 둔 희망 나이와 필수 조건을 확인해 주세요.")
            if (!allowUnresolved && reviewKeys.any { it !in profileTextKeys })
                throw ProfileConflictException()
        }
    }

    fun discardTextDraft(key: String) {
        require(key in profileTextKeys)
        checkOwner()
        val log = readLog()
        log.remove(key)
        persist(log)
    }

    /** Submit the text drafts for the given keys; drafts under review are not sent. */
    suspend fun applyTextDrafts(keys: Set<String> = profileTextKeys) = profileSaveLock.withLock {
        require(keys.all { it in profileTextKeys })
        val log = readLog()
        val textKeys = keys.filter { log.edits.has(it) }
        if (textKeys.isEmpty()) {
            reflect(log); return@withLock
        }
        textKeys.forEach {
            val value = log.edits.getString(it)
            require(value.isNotBlank()) {
                if (it == "nickname") "닉네임을 입력해 주세요."
                else "프로필에 담을 한 문장을 입력해 주세요."
            }
        }
        // A draft already under review, or one whose base was never recorded, is moved to review
        // and persisted before throwing, so the user sees it flagged.
        val blocked = textKeys.filter { it in log.review || !log.bases.has(it) }
        if (blocked.isNotEmpty()) {
            log.review += blocked
            persist(log)
            throw ProfileConflictException()
        }
        val sent = JSONObject()
        val bases = JSONObject()
        textKeys.forEach {
            sent.put(it, log.edits.getString(it))
            bases.put(it, log.bases[it])
        }
        accept(submit(sent, bases), sent, bases, log.edits)
        // A server-side conflict leaves the key in reviewKeys after accept, which is reported as
        // an exception.
        if (textKeys.any { it in reviewKeys }) throw ProfileConflictException()
    }

    /** Save meeting preference fields directly under the save lock. */
    @Throws(ProfileConflictException::class, JSONException::class)
    suspend fun saveMeetingPreferences(changes: JSONObject, editingBase: JSONObject? = null) =
        profileSaveLock.withLock {
            // Sends the given preference changes directly instead of staging them in the outbox.
            // It returns early on an empty object and throws when any key is under review.
            val keys = changes.keys().asSequence().toSet()
            val allowed = setOf("seek_genders", "age_min", "age_max", "seek_regions", "require_nonsmoker")
            require(keys.all { it in allowed })
            if (keys.isEmpty()) return@withLock
            val log = readLog()
            if (keys.any { it in log.review }) {
                reflect(log); throw ProfileConflictException()
            }
            val bases = JSONObject()
            keys.forEach { key ->
                val reusable =
                    log.bases.has(key) && jsonEqual(changes[key], log.edits.opt(key))
                bases.put(
                    key,
                    if (reusable) log.bases[key]
                    else (editingBase ?: me.getJSONObject("profile")).opt(key) ?: JSONObject.NULL
                )
            }
            accept(submit(changes, bases), changes, bases, log.edits)
            if (keys.any { it in reviewKeys }) throw ProfileConflictException()
        }

    /** Describe the server and the local value of a field under review. */
    fun reviewValues(key: String): Pair<String, String> {
        val server = me.getJSONObject("profile").opt(key)
        val local = form.opt(key)
        // The first value describes the server side and the second the local side. Each is
        // described with the other as its counterpart.
        return describeProfileField(key, server, local) to
            describeProfileField(key, local, server)
    }

    /** Resolve one reviewed field by keeping either the local or the server value. */
    @Throws(IOException::class, JSONException::class)
    suspend fun resolveField(key: String, useLocal: Boolean) = profileSaveLock.withLock {
        checkOwner()
        // Snapshot taken before the network call. After fetching, the edit and the server value
        // are compared with it, so a choice made on stale values is rejected.
        val confirmedLog = readLog()
        if (key !in confirmedLog.review) {
            reflect(confirmedLog); return@withLock
        }
        val confirmedServer =
            me.getJSONObject("profile").opt(key)
        val server = api.get("/api/me")
        checkOwner()
        val latestServer = server.getJSONObject("profile").opt(key) ?: JSONObject.NULL
        val log = readLog()
        // The fresh server state is adopted even when resolution stops below.
        me = server
        if (key !in log.review) {
            reflect(log); return@withLock
        }
        if (!jsonEqual(confirmedLog.edits.opt(key), log.edits.opt(key)) ||
            !jsonEqual(confirmedServer, latestServer)
        ) {
            reflect(log)
            throw IOException("내용이 다시 바뀌었어요. 최신 값을 확인해 주세요.")
        }
        // Keeping the server value only discards the local draft; nothing is sent.
        if (!useLocal) {
            log.remove(key)
            persist(log)
            return@withLock
        }
        if (key == "important" && unfinishedPublishedTopics(log)) {
            throw IOException("연애 가치관에서 이 기기의 두 주제를 골라 주세요. 서버 내용을 유지할 수도 있어요.")
        }
        // The local choice is overlaid on the latest server value and sent with that value as its
        // base, so the server sees the newest state as what was replaced.
        val value = JSONObject().put(key, localOverlay(key, log.bases.opt(key), log.edits[key], latestServer))
        val base = JSONObject().put(key, latestServer)
        accept(submit(value, base), value, base, log.edits)
        if (key in reviewKeys) throw ProfileConflictException()
    }

    /** Do not replace an account-scoped draft with another account's server state. */
    suspend fun reload() = profileSaveLock.withLock {
        // The owner check comes before the fetch, so another account's server state never replaces
        // this draft's me.
        checkOwner()
        val fresh = api.get("/api/me")
        replaceMe(fresh)
    }

    /** Complete a pending verification, if any, and reload the profile. */
    suspend fun refreshVerification() {
        val pending = verificationId
        reload()
        if (pending == null) return
        if (me.optBoolean("verified") && me.optBoolean("phone_linked")) {
            verificationId = null
            return
        }
        try {
            // The stored id is cleared only after finish succeeds or a 410 is handled. Other
            // errors propagate with the id kept for a later retry.
            api.post("/api/verification/finish", profileObject("id" to pending))
            verificationId = null
        } catch (error: ApiError) {
            if (error.status != 410) throw error
            reload()
            verificationId = null
            // After a 410, the id is dropped and an error is raised unless the fresh profile shows
            // the verification already completed.
            if (!me.optBoolean("verified") || (!me.optBoolean("phone_linked") && pendingPhoneVerification)) {
                throw IOException("인증 신청이 만료됐어요. 다시 시작해 주세요.")
            }
        }
        reload()
    }

    /**
     * Stored under the verification key's prefix, so clear removes it along with the other draft
     * keys.
     */
    var pendingPhoneVerification: Boolean
        get() = prefs.getBoolean("$verificationKey|phone", false)
        set(value) {
            prefs.edit().putBoolean("$verificationKey|phone", value).apply()
        }

    /** The upload id is stored before uploading so a retry reuses it. */
    suspend fun uploadPhoto(bytes: ByteArray) {
        checkOwner()
        val digest = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(bytes),
            Base64.NO_WRAP
        )
        // The id is keyed by a SHA-256 of the bytes, so retrying the same photo finds the same id.
        val key = "$storageKey|upload:$digest"
        val id = prefs.getString(key, null) ?: UUID.randomUUID().toString().also {
            // commit writes synchronously, so the id is stored before the upload starts.
            prefs.edit().putString(key, it).commit()
        }
        try {
            api.upload("/api/me/photos?upload_id=$id", bytes)
        } catch (error: ApiError) {
            // A 410 forgets the id so the next attempt gets a new one. Other errors keep it for a
            // retry.
            if (error.status == 410) prefs.edit().remove(key).apply()
            throw error
        }
        prefs.edit().remove(key).apply()
    }

    fun clear() {
        val edit = prefs.edit().remove(storageKey)
        // Removes every suffixed key, including bases, review, verification and upload ids, in one
        // edit.
        prefs.all.keys.filter { it.startsWith("$storageKey|") }.forEach(edit::remove)
        edit.apply()
        // Also releases the shared draft when this instance is the active one.
        if (activeProfileDraft === this) releaseProfileDraft()
    }
}
