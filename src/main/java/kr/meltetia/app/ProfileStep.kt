/*
 * Holds one profile step's page, title, status and action text, plus started and complete flags.
 */
package kr.meltetia.app

data class ProfileStep(
    val page: String,
    val title: String,
    val status: String,
    val action: String,
    val started: Boolean,
    val complete: Boolean,
)
