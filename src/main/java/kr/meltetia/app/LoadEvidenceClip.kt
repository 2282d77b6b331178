/*
 * Downloads a voice report's evidence clip for the operator screen and starts playing it.
 */
package kr.meltetia.app

/** The clip's length and waveform come from the WAV bytes, since the report carries no voice info. */
internal suspend fun loadEvidenceClip(
    api: Api,
    url: String,
    id: Long,
    player: ChatVoicePlayer,
    setClip: (RecordedVoice) -> Unit,
    setError: (String) -> Unit,
    setPreparing: (Boolean) -> Unit,
) {
    try {
        socialAttempt {
            val bytes = api.bytes(url)
            RecordedVoice(bytes, wavVoiceInfo(bytes), capped = false, clientId = "report/$id")
        }.onSuccess {
            setClip(it)
            player.togglePreview(it)
        }.onFailure { setError(it.message ?: "신고한 음성을 불러오지 못했어요.") }
    } finally {
        setPreparing(false)
    }
}
