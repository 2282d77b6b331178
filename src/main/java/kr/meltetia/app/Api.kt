/*
 * Keeps the app's server session and talks to that server over OkHttp. Token, user id, server
 * origin and per-room message drafts live in two SharedPreferences files, and demo mode uses its
 * own files. Calls go through request(), which pins each path to the configured origin and adds
 * the bearer token, and then through execute(), which answers from an offline store in demo mode
 * or sends the request over the network, where a non-2xx reply becomes an ApiError. Sign-in,
 * logout, origin changes and reconnects all hold the lock on the shared activeLogouts set. The
 * observe methods call back once right away, then on each change, and return an unregister
 * function.
 */
package kr.meltetia.app

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class Api(context: Context, val isDemo: Boolean = false) {
    /**
     * Demo instances can exist only in debug builds; otherwise construction fails with
     * IllegalArgumentException.
     */
    init { require(!isDemo || BuildConfig.DEBUG) }
    private val app = context.applicationContext
    /**
     * prefName turns "meltetia" into "demo-meltetia" in demo mode, so demo and real sessions never
     * read each other's stored state.
     */
    private val prefs = context.getSharedPreferences(prefName("meltetia"), Context.MODE_PRIVATE)
    private val drafts = context.getSharedPreferences(prefName("chat-drafts"), Context.MODE_PRIVATE)
    internal fun prefName(name: String) = if (isDemo) "demo-$name" else name
    /**
     * Once cleared, userId and token read as empty, execute throws CancellationException and
     * socket refuses, even though the stored values remain.
     */
    @Volatile private var attached = true
    /**
     * This cancels only calls on this instance's client, so a logout revocation sent on logoutHttp
     * keeps running.
     */
    internal fun deactivate() { attached = false; http.dispatcher.cancelAll() }
    /**
     * With redirects off, a 3xx reply is unsuccessful and becomes an ApiError, so a call never
     * follows a redirect to a URL other than the one request() checked.
     */
    private val http = okhttp3.OkHttpClient.Builder()
        .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(25, java.util.concurrent.TimeUnit.SECONDS)
        .pingInterval(25, java.util.concurrent.TimeUnit.SECONDS)
        .followRedirects(false).build()

    val isLocalBuild get() = BuildConfig.DEBUG && !isDemo
    val userId get() = if (attached) prefs.getString("userId", "") ?: "" else ""
    /**
     * Falls back to the current origin; reconnectLocal can store an older origin here so drafts
     * keyed under it stay readable.
     */
    internal val draftOrigin get() = prefs.getString("draftOrigin", null) ?: baseUrl
    internal val expiredOwner get() = prefs.getString(EXPIRED_OWNER, null)
    /**
     * Identifies the account as origin plus user id, for example "<origin>|42"; expireIfCurrent
     * stores it as the expired owner.
     */
    internal val accountScope get() = "$baseUrl|$userId"
    var token: String
        get() = if (attached) prefs.getString("token", "") ?: "" else ""
        set(value) { prefs.edit().putString("token", value).apply() }

    /**
     * Only local builds (debug, not demo) read a stored "base"; release builds always use the
     * built-in default and demo uses a host that never resolves.
     */
    var baseUrl: String
        get() = if (isDemo) "https://offline.invalid" else if (isLocalBuild) prefs.getString("base", "http://10.0.2.2:8766") ?: "http://10.0.2.2:8766" else "http://10.0.2.2:8766"
        set(value) {
            require(isLocalBuild) { "운영 서버 주소는 설치 시 지정됩니다." }
            val trimmed = checkedOrigin(value)
            // Comparing and writing under the lock keeps a concurrent sign-in or logout from
            // landing in between. A real change first clears the session and that owner's drafts.
            synchronized(activeLogouts) {
                val changed = baseUrl != trimmed
            if (changed) clearLocalSession(null)
            prefs.edit()
                .putString("base", trimmed)
                .apply()
            }
        }

    private fun checkedOrigin(value: String): String {
        val parsed = value.trim().toHttpUrl()
        require(parsed.encodedPath == "/" && parsed.query == null && parsed.fragment == null &&
            parsed.username.isEmpty() && parsed.password.isEmpty()) {
            "서버 주소에는 호스트와 포트만 입력해 주세요."
        }
        return parsed.toString().trimEnd('/')
    }

    /**
     * local_scope selects a draft origin remembered by an earlier reconnectLocal. A missing scope
     * gives "", which normally finds nothing and falls back to the current origin. Clearing the
     * logout receipt and expiry marker removes both notices. A missing token throws JSONException
     * before anything is written.
     */
    fun signIn(response: JSONObject) {
        check(attached)
        synchronized(activeLogouts) {
            val scope = response.optString("local_scope")
            val recovery = prefs.getString("reconnectedDrafts/$scope", null) ?: baseUrl
            prefs.edit()
            .putString("token", response.getString("token"))
                .putString("draftOrigin", recovery)
            .putString("userId", response.get("user_id").toString())
            .remove(LOGOUT_RECEIPT)
                .remove(EXPIRED_OWNER)
            .apply()
        }
    }

    // Signs in or registers; refusals come back as a result with the welcome form's message.
    suspend fun login(login: String, password: String) = authenticate("/api/auth/login", login, password)
    suspend fun register(login: String, password: String) = authenticate("/api/auth/register", login, password)
    /**
     * Cancellation is rethrown so the caller's coroutine still stops. A server refusal keeps its
     * status, and any other failure (network, malformed JSON) reports -1.
     */
    private suspend fun authenticate(path: String, login: String, password: String): AuthResult = try {
        signIn(post(path, JSONObject().put("login", login).put("password", password)))
        AuthResult(200, true, "")
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: ApiError) {
        AuthResult(cause.status, false, authMessage(cause.status, isLocalBuild))
    } catch (cause: Exception) {
        AuthResult(-1, false, authMessage(-1, isLocalBuild))
    }

    /**
     * Moves the signed-in account to another local server. It first checks that the candidate
     * knows the current token without sending it, then logs in there as the same user. All network
     * steps run outside the lock, and the stored session is replaced only at the end.
     */
    internal suspend fun reconnectLocal(address: String, login: String, password: String) {
        check(isLocalBuild)
        val candidate = checkedOrigin(address)
        val previousOrigin = baseUrl
        val previousOwner = userId
        val previousToken = token
        // Both values are needed for the proofs; the user id must also parse as a number, or
        // toLong throws.
        require(previousOwner.length > 0 && previousToken.length > 0) { "기존 로그인을 확인할 수 없어요." }
        // A fresh nonce binds both proofs to this attempt.
        val nonce = UUID.randomUUID().toString().replace("-", "")
        val tokenHash = java.security.MessageDigest.getInstance("SHA-256")
            .digest(previousToken.toByteArray())
        val first = postCandidate(candidate, "/api/auth/local-reconnect", JSONObject()
            .put("user_id", previousOwner.toLong())
            .put("nonce", nonce)
            .put("proof", proof(tokenHash, nonce, "client")))
        val expected = proof(tokenHash, nonce, "server").toByteArray()
        // A missing proof reads as "" and fails. MessageDigest.isEqual compares in time that does
        // not depend on where the bytes differ.
        require(MessageDigest.isEqual(first.optString("proof").toByteArray(), expected)) {
            "기존에 로그인한 PC 서버를 확인할 수 없어요."
        }
        val signedIn = postCandidate(candidate, "/api/auth/login", JSONObject()
            .put("login", login.trim())
            .put("password", password)
            .put("expected_user_id", previousOwner.toLong()))
        require(signedIn["user_id"].toString() == previousOwner) { "기존에 사용한 계정으로 다시 로그인해 주세요." }
        val scope = signedIn.getString("local_scope")
        // The scope becomes part of a preference key, so only 1 to 128 letters, digits,
        // underscores or hyphens are accepted.
        require(scope.matches(Regex("[A-Za-z0-9_-]{1,128}")))
        synchronized(activeLogouts) {
            // If a logout, sign-in or origin change happened during the network calls, this aborts
            // rather than overwrite it.
            check(token == previousToken && userId == previousOwner && baseUrl == previousOrigin) { "로그인 상태가 바뀌었어요." }
            // The old draft origin is kept as the current one and remembered under the scope, so a
            // later signIn returning that scope finds the same drafts.
            val storedOldDraftOrigin = draftOrigin
            http.dispatcher.cancelAll()
            // commit rather than apply, so a failed write is reported by the check below instead
            // of being lost.
            val replaced = prefs.edit()
                .putString("base", candidate)
                .putString("token", signedIn.getString("token"))
                .putString("draftOrigin", storedOldDraftOrigin)
                .putString("reconnectedDrafts/$scope", storedOldDraftOrigin)
                .remove(LOGOUT_RECEIPT)
                .remove(EXPIRED_OWNER)
                .commit()
            check(replaced) { "기기에 새 주소를 저장하지 못했어요." }
        }
    }

    /**
     * Bypasses request(), so the call goes to an origin not yet stored and carries no
     * Authorization header.
     */
    private suspend fun postCandidate(origin: String, path: String, body: JSONObject): JSONObject {
        val request = Request.Builder().url(origin + path).post(payload(body)).build()
        return JSONObject(String(execute(request), Charsets.UTF_8))
    }

    internal fun observeServerOrigin(changed: (String) -> Unit): () -> Unit {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "base") changed(baseUrl)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        changed(baseUrl)
        return { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    /**
     * Clears local state only: no server revocation and no logout notice.
     */
    fun signOut() { synchronized(activeLogouts) { clearLocalSession(null) } }
    internal fun observeSessionExpiry(changed: (String?) -> Unit): () -> Unit {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == EXPIRED_OWNER) changed(expiredOwner)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        changed(expiredOwner)
        return { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    /**
     * Two requests failing with token A both reach here. The first removes A and marks the account
     * expired; the second sees an empty token and does nothing. A late 401 for A after signing in
     * with B leaves B alone.
     */
    private fun expireIfCurrent(request: Request) {
        synchronized(activeLogouts) {
            val current = token
            if (current.isNotEmpty() && request.header("Authorization") == "Bearer $current") {
                // The same local authentication failure can arrive for several
                // requests. Clear only the credential that produced it.
                prefs.edit().remove("token").putString(EXPIRED_OWNER, accountScope).commit()
            }
        }
    }

    /**
     * Every caller holds the lock. Owner and draft origin are read before removal because the
     * draft prefix needs them.
     */
    private fun clearLocalSession(logoutReceipt: String?) {
        val previousOwner = userId
        val previousLocation = draftOrigin
        val removed = prefs.edit()
            .remove("token").remove("userId").remove("draftOrigin")
            .remove(EXPIRED_OWNER)
        logoutReceipt?.let { removed.putString(LOGOUT_RECEIPT, it) }
        removed.commit()
        http.dispatcher.cancelAll()
        if (previousOwner.isNotEmpty()) {
            drafts.edit().apply {
                val prefix = "$previousOwner@$previousLocation/"
                drafts.all.keys.filter { it.startsWith(prefix) }.forEach { remove(it) }
            }.apply()
        }
    }

    fun logout() {
        if (isDemo) { clearLocalSession(null); return }
        val receipt = UUID.randomUUID().toString()
        // The request is built before clearLocalSession because request() takes the Authorization
        // header from the token that clearing removes.
        val revocation = synchronized(activeLogouts) {
            if (token.isEmpty()) {
                clearLocalSession(null)
                // The synchronized block is inline, so this returns from logout itself.
                return
            }
            val request = request("/api/auth/logout").post(ByteArray(0).toRequestBody()).build()
            // While its receipt is in this set, the unconfirmed-logout notice stays hidden.
            activeLogouts += receipt
            clearLocalSession(receipt)
            request
        }
        logoutHttp.newCall(revocation).enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) =
                logoutComplete(receipt, false)
            override fun onResponse(call: Call, response: Response) =
                response.use {
                    // A 401 counts as confirmed because the server already rejects the token.
                    // Otherwise confirmation needs a 2xx body with "ok": true, and an unparsable
                    // body counts as unconfirmed.
                    logoutComplete(receipt, response.code == 401 ||
                        (response.isSuccessful && runCatching {
                            JSONObject(response.body?.string().orEmpty()).optBoolean("ok")
                        }.getOrNull() == true))
                }
        })
    }

    internal fun dismissLogoutNotice() = synchronized(activeLogouts) {
        prefs.edit().remove(LOGOUT_RECEIPT).apply()
    }

    internal fun observeUnconfirmedLogout(changed: (Boolean) -> Unit): () -> Unit {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == LOGOUT_RECEIPT) updateUnconfirmedLogout(changed)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        updateUnconfirmedLogout(changed)
        return { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    /**
     * True only for a stored receipt that is not in flight: hidden while the call runs, shown once
     * a failure rewrites it to "unconfirmed:<id>", and gone after confirmation or sign-in.
     */
    private fun updateUnconfirmedLogout(changed: (Boolean) -> Unit) {
        val visible = synchronized(activeLogouts) {
            val receipt = prefs.getString(LOGOUT_RECEIPT, null)
            receipt != null && receipt !in activeLogouts
        }
        changed(visible)
    }

    /**
     * The stored receipt changes only if it still belongs to this call, so a late reply cannot
     * overwrite a newer logout or undo a sign-in's clearing.
     */
    private fun logoutComplete(receipt: String, confirmed: Boolean) = synchronized(activeLogouts) {
        activeLogouts -= receipt
        if (prefs.getString(LOGOUT_RECEIPT, null) == receipt) {
            prefs.edit().apply {
                if (confirmed) remove(LOGOUT_RECEIPT)
                else putString(LOGOUT_RECEIPT, "unconfirmed:$receipt")
            }.apply()
        }
    }

    /**
     * Keys look like "42@<origin>/7" for user 42, room 7. Corrupt JSON or a missing field gives an
     * empty draft.
     */
    internal fun loadDraft(roomId: Long): MessageDraft {
        val saved = drafts.getString("$userId@$draftOrigin/$roomId", null) ?: return MessageDraft()
        return runCatching {
            val value = JSONObject(saved)
            MessageDraft(value.getString("text"), value.getString("clientId"))
        }.getOrElse { MessageDraft() }
    }

    internal fun storeDraft(roomId: Long, draft: MessageDraft) {
        val key = "$userId@$draftOrigin/$roomId"
        drafts.edit().apply {
            // Empty text deletes the entry, so empty drafts are never stored.
            if (draft.text.isEmpty()) remove(key)
            else putString(key, JSONObject().put("text", draft.text).put("clientId", draft.clientId).toString())
        }.apply()
    }

    private fun request(path: String): Request.Builder {
        // Resolve the path against the configured origin and accept only that origin.
        val origin = "${baseUrl.trimEnd('/')}/".toHttpUrl()
        val resolved = origin.resolve(path) ?: throw IllegalArgumentException("잘못된 요청 주소입니다.")
        require(resolved.scheme == origin.scheme && resolved.host == origin.host && resolved.port == origin.port &&
            resolved.username.isEmpty() && resolved.password.isEmpty()) { "서버 주소를 확인해 주세요." }
        return Request.Builder().url(resolved).apply {
            if (token.isNotEmpty()) header("Authorization", "Bearer $token")
        }
    }
    /**
     * Each returns the parsed JSON body, or an empty object when the body is empty.
     */
    suspend fun get(path: String) = json(path, "GET", null)
    suspend fun post(path: String, body: JSONObject = JSONObject()) = json(path, "POST", payload(body))
    suspend fun put(path: String, body: JSONObject) = json(path, "PUT", payload(body))
    suspend fun delete(path: String) = json(path, "DELETE", null)
    /**
     * Sends the raw bytes with the given media type as the whole POST body.
     */
    suspend fun upload(path: String, bytes: ByteArray, fileName: String = "photo.jpg", mime: String = "image/jpeg"): JSONObject {
        val body = bytes.toRequestBody(mime.toMediaType())
        return json(path, "POST", body)
    }
    /**
     * For responses that are not JSON; errors are handled the same way as for the JSON calls.
     */
    suspend fun bytes(path: String) = execute(request(path).build())
    internal suspend fun postBytes(path: String) = execute(request(path).post(payload(JSONObject())).build())
    /**
     * Demo mode has no socket server, so this throws IllegalStateException there.
     */
    fun socket(path: String, listener: WebSocketListener): WebSocket {
        check(attached && !isDemo)
        return http.newWebSocket(request(path).build(), listener)
    }
    private fun payload(body: JSONObject) = body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
    private suspend fun json(path: String, method: String, body: okhttp3.RequestBody?): JSONObject {
        val req = request(path).method(method, body).build()
        val data = execute(req)
        return if (data.isEmpty()) JSONObject() else JSONObject(String(data))
    }

    private suspend fun execute(req: Request): ByteArray {
        if (!attached) throw CancellationException("사용 중인 계정이 바뀌었어요.")
        // In demo mode the body is read into bytes and handed to the offline store, together with
        // a check that stays true only while this instance is attached and the request's bearer
        // token is still the stored one.
        if (isDemo) {
            val authorization = req.header("Authorization")?.removePrefix("Bearer ").orEmpty()
            return withContext(Dispatchers.IO) {
                val body = req.body?.let { okio.Buffer().also(it::writeTo).readByteArray() } ?: ByteArray(0)
                OfflineStore.get(app).request(req, body) { attached && token == authorization }
            }
        }
        return executeNetwork(req)
    }

    /**
     * Bridges OkHttp's callback to the coroutine. Cancelling the coroutine cancels the call, and
     * each resume checks isActive so a cancelled continuation is never resumed.
     */
    private suspend fun executeNetwork(req: Request): ByteArray = suspendCancellableCoroutine { cont ->
        val call = http.newCall(req)
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                if (cont.isActive) cont.resumeWithException(IOException("서버에 연결할 수 없어요. 네트워크와 서버 주소를 확인해 주세요.", error))
            }
            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        val body = response.body?.bytes() ?: ByteArray(0)
                        if (!response.isSuccessful) {
                            if (response.code == 401) expireIfCurrent(req)
                            // The server's "detail" is shown only if it is non-blank and under 240
                            // characters; a 500 with no JSON reads as the generic message with
                            // "(500)".
                            val detail = runCatching {
                                JSONObject(String(body)).optString("detail")
                            }.getOrNull()?.takeIf(String::isNotBlank)?.takeIf { it.length < 240 }
                            throw ApiError(response.code, detail ?: "요청을 처리하지 못했어요 (${response.code}).")
                        }
                        if (cont.isActive) cont.resume(body)
                    }
                } catch (error: Exception) {
                    // The ApiError thrown above lands here and is delivered to the caller as the
                    // failure.
                    if (cont.isActive && error !is CancellationException) cont.resumeWithException(error)
                }
            }
        })
    }

    private companion object {
        /**
         * A companion object is shared by all instances in the process, so one lock orders session
         * changes for demo and real instances alike.
         */
        val activeLogouts = mutableSetOf<String>()
        const val LOGOUT_RECEIPT = "logoutReceipt"
        const val EXPIRED_OWNER = "expiredSessionOwner"
        /**
         * A separate client with an 8-second cap on the whole call; cancelAll on an instance
         * client does not reach it.
         */
        val logoutHttp = OkHttpClient.Builder()
            .callTimeout(8, java.util.concurrent.TimeUnit.SECONDS)
            .followRedirects(false).followSslRedirects(false).build()
        /**
         * Hex HMAC-SHA256 keyed by the token hash. The side label makes the client and server
         * proofs differ, so a server cannot pass by echoing the client's value.
         */
        fun proof(secret: ByteArray, nonce: String, side: String): String {
            val mac = javax.crypto.Mac.getInstance("HmacSHA256")
            mac.init(javax.crypto.spec.SecretKeySpec(secret, "HmacSHA256"))
            return mac.doFinal("meltetia/reconnect/$side/$nonce".toByteArray())
                .joinToString("") { "%02x".format(it) }
        }
    }
}
