/*
 * Suspend call that looks up the captured room again by its id through findSocialRoom.
 */
package kr.meltetia.app

/** 방 조회 호출 lambda. 인수 2개(api, room)를 값으로 붙잡아 호출되면 findSocialRoom 에 위임한다. */
internal class FindRoomCall(
    private val api: Api,
    private val room: SocialRoom,
) : suspend () -> SocialRoom? {
    override suspend fun invoke(): SocialRoom? {
        return api.findSocialRoom(room.id)
    }
}
