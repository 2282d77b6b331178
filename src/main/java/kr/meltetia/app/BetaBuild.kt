/*
 * Holds a beta build's version, SHA-256 digest and byte size, and turns it into JSON text with
 * encode and back with decode, which rejects out-of-range values.
 */
package kr.meltetia.app

import java.util.Locale

import org.json.JSONObject

data class BetaBuild(val code: Long, val name: String, val digest: String, val size: Long) {
    fun encode() = JSONObject()
        .put("version_code", code)
        .put("version_name", name)
        .put("sha256", digest)
        .put("size_bytes", size)
        .toString()

    companion object {
        fun decode(raw: String) = JSONObject(raw).let {
            BetaBuild(it.getLong("version_code"), it.getString("version_name"), it.getString("sha256").lowercase(Locale.ROOT), it.getLong("size_bytes"))
        }.also { build ->
            require(build.code > 0 && build.name.length in 1..64 && build.name.none(Char::isISOControl) && build.digest.matches(Regex("[a-f0-9]{64}")) && build.size in 1..268_435_456)
        }
    }
}
