/*
 * Hands out the composer's clear as a bound function reference.
 */
package kr.meltetia.app

private fun chatVoiceRecordClearAction(composer: VoiceComposer) = composer::clear
