/*
 * Posts the text and client id as a JSON body to the room's messages path. The reply is converted
 * by toSocialMessage, so network errors and a non-object reply both surface as exceptions.
 */
package kr.meltetia.app

import org.json.JSONObject

/** 메시지를 전송하고 파싱 오류와 예외를 그대로 전파한다. */
internal class SendMessageCall(
    private val api: Api,
    private val room: SocialRoom,
    private val sent: String,
    private val id: String,
) : suspend () -> SocialMessage {
    override suspend fun invoke(): SocialMessage {
        return api.post(
            "/api/rooms/${room.id}/messages",
            JSONObject().put("text", sent).put("client_id", id),
        ).toSocialMessage()
    }
}
