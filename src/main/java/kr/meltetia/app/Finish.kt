/*
 * Distinguishes two finishing actions, previewing and sending.
 */
package kr.meltetia.app

internal enum class Finish { Preview, Send }
