/*
 * Resolves a JSON payload's room_id to a room through findSocialRoom.
 */
package kr.meltetia.app

import org.json.JSONObject

/**
 * getLong throws JSONException when room_id is absent or not numeric.
 */
internal suspend fun fetchRoomFromData(api: Api, data: JSONObject): SocialRoom? =
    api.findSocialRoom(data.getLong("room_id"))
