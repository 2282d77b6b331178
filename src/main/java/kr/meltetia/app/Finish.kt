/*
 * Distinguishes two finishing actions, previewing and sending.
 */
package kr.meltetia.app

private enum class Finish { Preview, Send }
