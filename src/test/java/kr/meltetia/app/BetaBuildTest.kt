/*
 * Checks BetaBuild.decode on manifest JSON built by raw. raw's defaults form a valid build with a
 * 64-character hex digest, and each refused case changes a single field from them.
 */
package kr.meltetia.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BetaBuildTest {
    private val digest = "ab".repeat(32)

    private fun raw(code: Long = 32, name: String = "0.32.0", sha: String = digest, size: Long = 1024) =
        """{"version_code":$code,"version_name":"$name","sha256":"$sha","size_bytes":$size}"""

    @Test
    fun decodeReadsTheManifestAndRoundTrips() {
        // An upper-case digest decodes to the lower-case form, and encode then decode gives back
        // an equal build.
        val build = BetaBuild.decode(raw(sha = digest.uppercase()))
        assertEquals(BetaBuild(32, "0.32.0", digest, 1024), build)
        assertEquals(build, BetaBuild.decode(build.encode()))
    }

    @Test
    fun decodeRefusesValuesOutsideItsLimits() {
        // The refused cases are version code 0; an empty name, a 65-character name or a name with
        // a control character; a 62-character or non-hex digest; and size 0 or size 268_435_457,
        // which is one past 268_435_456.
        listOf(
            raw(code = 0),
            raw(name = ""),
            raw(name = "x".repeat(65)),
            raw(name = "a\\u0007b"),
            raw(sha = "ab".repeat(31)),
            raw(sha = "zz".repeat(32)),
            raw(size = 0),
            raw(size = 268_435_457),
        ).forEach { assertThrows(it, IllegalArgumentException::class.java) { BetaBuild.decode(it) } }
    }
}
