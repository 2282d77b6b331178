/*
 * Runs one send by passing SendMessageCall through socialAttempt. On success, the returned message
 * is merged into the list, feedback clears, and the list jumps to item 0 unless the user is
 * scrolling. On failure, an error message is shown. The finally block sets sending back to false
 * on every path, including a thrown exception.
 */
package kr.meltetia.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * 메시지 전송 본문. 성공하면 메시지를 병합하고, 실패하면 오류 문구를 띄우며, 끝나면 sending 을
 * 끈다.
 */
internal class SendMessageTask(
    private val api: Api,
    private val room: SocialRoom,
    private val sent: String,
    private val id: String,
    private val listState: LazyListState,
    private val history: ChatHistory,
    private val imagePicker: ChatImagePicker,
    private val incomingBelow: MutableState<Boolean>,
    private val draft: MutableState<MessageDraft>,
    private val feedback: MutableState<String>,
    private val active: MutableState<Boolean>,
    private val sending: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val attempt = socialAttempt(SendMessageCall(api, room, sent, id))
            attempt.onSuccess { message ->
                merge(listState, history, imagePicker, api, incomingBelow, draft, room, listOf(message))
                feedback.value = ""
                // The saved draft resets only if it still carries this send's client id, so a
                // newer draft the user started is left alone.
                if (draft.value.clientId == id) saveDraft(api, room, draft, MessageDraft())
                if (!listState.isScrollInProgress) listState.requestScrollToItem(0)
            }
            attempt.onFailure { error ->
                feedback.value = error.message ?: "전송하지 못했어요. 다시 보내 주세요."
                // Status 403, 404 or 410 marks the room inactive; any other failure only shows its
                // message.
                if (error is ApiError && listOf(403, 404, 410).contains(error.status)) {
                    active.value = false
                }
            }
        } finally { sending.value = false }
    }
}
