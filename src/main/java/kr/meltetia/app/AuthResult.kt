/*
 * The outcome of a sign-in or registration: HTTP status (-1 when none), success and the message to show.
 */
package kr.meltetia.app

class AuthResult(val status: Int, val ok: Boolean, val message: String)
