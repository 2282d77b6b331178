/*
 * Fetches one page of a room's regular photo ids for the gallery, newest first.
 */
package kr.meltetia.app

import org.json.JSONObject

/** cursor is "" for the first page or "&before=<id>"; the reply is {items: [{id}], has_more}. */
internal suspend fun photoPageRequest(api: Api, roomId: Long, cursor: String): JSONObject =
    api.get("/api/rooms/$roomId/photos?limit=30$cursor")
