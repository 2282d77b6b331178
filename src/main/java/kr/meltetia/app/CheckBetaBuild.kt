/*
 * Suspending shortcut that passes origin to BetaApk.check and returns its result.
 */
package kr.meltetia.app

suspend fun checkBetaBuild(origin: String) = BetaApk.check(origin)
