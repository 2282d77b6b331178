/*
 * Uploads a prepared photo on the route chosen by the current mode, then hands back the message,
 * signals denial, or sets an error text.
 */
package kr.meltetia.app

import androidx.compose.runtime.MutableState

/** 준비된 채팅 사진을 서버 응답 또는 UI 오류가 반환될 때까지 업로드한다. */
suspend fun sendChatImage(api: Api, roomId: Long, photo: PreparedChatImage, onSent: (SocialMessage) -> Unit, onDenied: () -> Unit, mode: MutableState<PhotoMode>, error: MutableState<String>, sending: MutableState<Boolean>, clientId: String) {
    try {
        // Only non-Regular modes use the limited route and append their wire value as the mode
        // parameter.
        val route = if (mode.value == PhotoMode.Regular) "image?client_id=$clientId" else "limited-image?client_id=$clientId&mode=${mode.value.wire}"
        socialAttempt {
            uploadChatImage(api, roomId, route, photo)
        }.onSuccess(onSent).onFailure {
            when {
                // A 403 or 410 goes to onDenied, and no error text is set.
                it is ApiError && it.status in listOf(403, 410) -> onDenied()
                it is ApiError && it.status in listOf(404, 405) -> error.value = "사진을 보내려면 서버를 최신 버전으로 업데이트해 주세요."
                else -> error.value = it.message ?: "사진을 보내지 못했어요. 다시 시도해 주세요."
            }
        }
    } finally {
        // Runs on every exit, including cancellation, so the sending flag is always cleared.
        sending.value = false
    }
}
