package kr.meltetia.app

/** 준비된 이미지 바이트를 선택된 업로드 경로로 업로드한다. */
suspend fun uploadChatImage(api: Api, roomId: Long, route: String, photo: PreparedChatImage) =
    api.upload("/api/rooms/$roomId/messages/$route", photo.bytes).toSocialMessage()
