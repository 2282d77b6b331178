/*
 * Suspend call that looks up the captured room again by its id through findSocialRoom.
 */
package kr.meltetia.app

/** 호출되면 findSocialRoom 에 위임한다. */
internal class FindRoomCall(
    private val api: Api,
    private val room: SocialRoom,
) : suspend () -> SocialRoom? {
    override suspend fun invoke(): SocialRoom? {
        return api.findSocialRoom(room.id)
    }
}
