/*
 * Posts the text and client id as a JSON body to the room's messages path. The reply is cast to
 * JSONObject and converted by toSocialMessage, so network errors and a non-object reply both
 * surface as exceptions.
 */
package kr.meltetia.app

import org.json.JSONObject

/**
 * 전송 호출 lambda. 인수 4개(api, room, sent, id)를 값으로 붙잡아, 호출되면 JSON 을
 * 직접 직렬화해 메시지를 전송하고 파싱/throw 를 그대로 전파한다.
 */
internal class SendMessageCall(
    private val api: Api,
    private val room: SocialRoom,
    private val sent: String,
    private val id: String,
) : suspend () -> SocialMessage {
    override suspend fun invoke(): SocialMessage {
        return (
            api.post(
                "/api/rooms/${room.id}/messages",
                JSONObject().put("text", sent).put("client_id", id),
            ) as JSONObject
        ).toSocialMessage()
    }
}
