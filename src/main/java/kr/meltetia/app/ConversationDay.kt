/*
 * Groups social messages under one date, which may be null.
 */
package kr.meltetia.app

import java.time.LocalDate

data class ConversationDay(val date: LocalDate?, val messages: List<SocialMessage>)
