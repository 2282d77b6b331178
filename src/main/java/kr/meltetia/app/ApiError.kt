/*
 * Carries a numeric status code alongside the message as an IOException.
 */
package kr.meltetia.app

import java.io.IOException

class ApiError(val status: Int, message: String) : IOException(message)
