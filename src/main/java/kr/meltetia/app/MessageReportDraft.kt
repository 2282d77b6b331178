/*
 * Keeps the report dialog's target message id, typed reason and block choice in Compose state and
 * saves them across recreation. Selecting a message always clears the reason and block choice, and
 * close selects id 0.
 */
package kr.meltetia.app

import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.listSaver

class MessageReportDraft {
    private val idState = mutableLongStateOf(0L)
    private val reasonState = mutableStateOf("")
    private val submittedBlockState = mutableStateOf<Boolean?>(null)
    val id: Long
        get() = idState.longValue
    var reason: String
        get() = reasonState.value
        set(value) {
            reasonState.value = value
        }
    var submittedBlock: Boolean?
        get() = submittedBlockState.value
        set(value) {
            submittedBlockState.value = value
        }

    fun select(messageId: Long) {
        reason = ""
        submittedBlock = null
        idState.longValue = messageId
    }

    fun close() = select(0L)

    companion object {
        // A null block choice is saved as an empty string, which toBooleanStrictOrNull turns back
        // into null; restore calls select first because select would otherwise wipe the restored
        // reason.
        val Saver = listSaver<MessageReportDraft, Any>(
            save = { listOf(it.id, it.reason, it.submittedBlock?.toString().orEmpty()) },
            restore = {
                MessageReportDraft().apply {
                    select(it[0] as Long)
                    reason = it[1] as String
                    submittedBlock = (it[2] as String).toBooleanStrictOrNull()
                }
            },
        )
    }
}
