/*
 * Sends one safety operation: a report through ReportSubmission, or a block, to the room's route when
 * room actions are available and otherwise to the peer's.
 */
package kr.meltetia.app

import android.content.Context
import org.json.JSONObject

internal suspend fun executeSocialSafetyReport(
    operation: String,
    roomActionsAvailable: Boolean,
    roomId: Long?,
    peerId: Long,
    context: Context,
    api: Api,
    reportRef: String,
    reportBody: String,
): JSONObject {
    val room = roomId?.takeIf { roomActionsAvailable }
    return if (operation == "report") {
        ReportSubmission.send(context, api, room?.let { "/api/rooms/$it/report" } ?: "/api/reports/$peerId", reportRef, reportBody)
    } else {
        api.post(room?.let { "/api/rooms/$it/$operation" } ?: "/api/blocks/$peerId")
    }
}
