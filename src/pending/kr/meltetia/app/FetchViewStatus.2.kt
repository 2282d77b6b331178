package kr.meltetia.app

import org.json.JSONObject

// Returns the full view-status response.
suspend fun fetchViewStatus(api: Api, roomId: Long, id: Long): JSONObject =
    api.get("/api/rooms/$roomId/messages/$id/view-status")
