/*
 * A FileProvider subclass that adds no behaviour of its own.
 */
package kr.meltetia.app

import androidx.core.content.FileProvider

class BetaUpdateFileProvider : FileProvider()
