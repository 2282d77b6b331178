/*
 * Builds a callback that stops playback before clearing the composer.
 */
package kr.meltetia.app

private fun chatVoiceRecordDiscardAction(
    player: ChatVoicePlayer,
    composer: VoiceComposer,
): () -> Unit = {
    player.stop()
    composer.clear()
}
