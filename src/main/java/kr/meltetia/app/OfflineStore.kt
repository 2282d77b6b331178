/*
 * Answers the app's API requests locally in debug builds, from one JSON state kept atomically
 * under the no-backup files directory. The first call loads or seeds that state. `request` then
 * checks the session and bearer token and passes the request down a chain of handler functions
 * that edit `data` in place. It saves the state only when its text changed, and restores the
 * pre-request snapshot on any exception. Each seeded world names its own media directory inside
 * the state. `reset` swaps in a new world before deleting the old directory, and `load` prunes
 * leftover world directories. Every public entry point is synchronized on the single instance.
 */
package kr.meltetia.app

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class OfflineStore private constructor(val context: Context) {
    private val root = File(context.noBackupFilesDir, "offline-demo")
    private val state = AtomicFile(File(root, "state.json"))
    /**
     * Recomputed from `data` on every read, so it must not be read before `data` is assigned; the
     * default "media" applies only when the key is absent.
     */
    val files get() = File(root, data.optString("mediaDirectory", "media"))
    private var loaded = false
    lateinit var data: JSONObject
        private set

    @Synchronized fun reset() {
        load()
        val old = data
        val oldFiles = files
        // On failure, `data` is put back so `files` still names the old directory, which is
        // deleted only after the new world is on disk.
        try { createWorld() } catch (error: Exception) { data = old; throw error }
        oldFiles.deleteRecursively()
    }

    @Synchronized fun request(req: Request, raw: ByteArray, sameSession: () -> Boolean): ByteArray {
        if (!sameSession()) throw CancellationException("시연 계정이 바뀌었어요.")
        check(req.url.host == "offline.invalid")
        load()
        val path = req.url.encodedPath
        // "Bearer demo-7" gives 7; a missing or malformed header gives 0, which passes only guest
        // paths unless a user keyed "0" exists.
        val bearer = req.header("Authorization")?.removePrefix("Bearer demo-")?.toLongOrNull() ?: 0L
        val guestAllowed = path == "/api/auth/login" || path == "/api/auth/register" || path.startsWith("/api/demo/") || path.startsWith("/api/offline/admin/")
        if (!guestAllowed && !data.getJSONObject("users").has(bearer.toString())) throw ApiError(401, "시연 계정을 선택해 주세요.")
        // Non-JSON bodies reach the handlers only through `raw`.
        val body = if (raw.isNotEmpty() && req.body?.contentType()?.subtype == "json") JSONObject(String(raw)) else JSONObject()
        val before = data.toString()
        try {
            // Runs inside the try, so its changes are rolled back with the rest if the request
            // fails.
            settleDemoLikes()
            val result = when {
                path == "/api/demo/accounts" && req.method == "GET" -> accounts()
                else -> contactsRequest(bearer, req.method, path, req.url, body, raw)
                    ?: mediaRequest(bearer, req.method, path, req.url, body, raw)
                    ?: chatRequest(bearer, req.method, path, req.url, body, raw)
                    ?: profileRequest(bearer, req.method, path, req.url, body, raw)
                    ?: throw ApiError(404, "이 시연 항목을 찾을 수 없어요.")
            }
            val after = data.toString()
            // Comparing the serialized text skips a disk write for requests that changed nothing.
            if (before != after) write(after)
            // Deleting the account or a photo can orphan files, so purging follows, and its errors
            // are ignored.
            if (req.method == "DELETE" && (path == "/api/me" || path.startsWith("/api/me/photos/"))) bestEffortCleanup()
            return result
        } catch (error: Exception) {
            // Roll the in-memory state back to the snapshot taken before the request.
            data = JSONObject(before)
            throw error
        }
    }

    private fun load() {
        if (loaded) return
        val input = try { state.openRead() } catch (_: FileNotFoundException) { null }
        // A missing state file seeds a new world; an existing one is parsed and then swept for
        // orphaned files.
        if (input == null) createWorld() else { data = JSONObject(input.bufferedReader().use { it.readText() }); bestEffortCleanup() }
        loaded = true
        // Drop media directories left behind by worlds that are no longer current.
        root.listFiles()?.filter { it.isDirectory && it != files && Regex("media-[a-f0-9-]{36}").matches(it.name) }?.forEach { it.deleteRecursively() }
    }

    private fun bestEffortCleanup() {
        runCatching {
            purgeUnreferencedMedia()
            purgeUnreferencedAvatars()
        }
    }

    private fun createWorld() {
        data = JSONObject().put("mediaDirectory", "media-${UUID.randomUUID()}")
        // The random directory name makes `mkdirs` return false only on a real failure.
        if (!files.mkdirs()) throw IOException("시연 저장 공간을 열 수 없어요.")
        try {
            seedProfiles()
            seedDemoChat()
            // The state is written last, so a seeding or write failure also removes the new
            // directory.
            write(data.toString())
        } catch (error: Exception) {
            files.deleteRecursively()
            throw error
        }
    }

    private fun write(json: String) {
        val output = state.startWrite()
        // `failWrite` discards the partial file, leaving the previous committed state readable.
        try { output.write(json.toByteArray()); state.finishWrite(output) } catch (error: Exception) { state.failWrite(output); throw error }
    }

    private fun accounts(): ByteArray {
        val items = JSONArray()
        val users = data.getJSONObject("users")
        // Sorted numerically, so "10" follows "9".
        for (id in users.keys().asSequence().sortedBy { it.toLong() }) {
            val user = users.getJSONObject(id)
            items.put(JSONObject().put("id", id.toLong()).put("nickname", user.optJSONObject("profile")?.optString("nickname").orEmpty())
                .put("login", user.optString("login")).put("verified", user.optBoolean("verified")).put("approved", user.optBoolean("approved")).put("suspended", user.optBoolean("suspended"))
                // The operator screen shows warnings, blocks received, the verified age and a running restriction.
                .put("warnings", user.optInt("warnings")).put("blocks", data.optJSONObject("blocks")?.keys()?.asSequence()?.count { it.endsWith("/$id") } ?: 0)
                .put("age", if (user.optBoolean("verified")) user.getJSONObject("profile").optInt("age") else JSONObject.NULL)
                .put("restricted_until", if (user.restricted()) user.getString("restricted_until") else JSONObject.NULL))
        }
        return JSONObject().put("items", items).toString().toByteArray()
    }

    companion object {
        private var instance: OfflineStore? = null
        /**
         * Throws IllegalStateException in non-debug builds; the application context is stored, not
         * the caller's.
         */
        @Synchronized fun get(context: Context) = check(BuildConfig.DEBUG).let { instance ?: OfflineStore(context.applicationContext).also { instance = it } }
    }
}
