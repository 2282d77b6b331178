/*
 * Refetches a room by passing its id to findSocialRoom.
 */
package kr.meltetia.app

internal suspend fun fetchUpdatedRoom(
    api: Api,
    room: SocialRoom,
): SocialRoom? = api.findSocialRoom(room.id)
