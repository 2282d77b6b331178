package kr.meltetia.app

import org.json.JSONObject

// Returns the full view-status response.
@Deprecated("Twin of FetchViewStatus.kt", level = DeprecationLevel.HIDDEN)
private suspend fun fetchViewStatus(api: Api, roomId: Long, id: Long): JSONObject =
    api.get("/api/rooms/$roomId/messages/$id/view-status")
