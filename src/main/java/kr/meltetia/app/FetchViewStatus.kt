package kr.meltetia.app

import org.json.JSONObject

/** 이미지 메시지가 아직 보기 가능한지 조회한다. */
suspend fun fetchViewStatus(api: Api, roomId: Long, messageId: Long): JSONObject =
    api.get("/api/rooms/$roomId/messages/$messageId/view-status")
