/*
 * An IOException subtype that carries only a message.
 */
package kr.meltetia.app

import java.io.IOException

class BetaUpdateError(message: String) : IOException(message)
