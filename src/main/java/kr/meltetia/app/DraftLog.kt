/*
 * Tracks edits, bases and review keys together; remove clears a key from all three.
 */
package kr.meltetia.app

import org.json.JSONObject

internal data class DraftLog(val edits: JSONObject, val bases: JSONObject, val review: MutableSet<String>) {
    fun remove(key: String) { edits.remove(key); bases.remove(key); review.remove(key) }
}
