/*
 * Lists five install states, declared in order from Idle through Installer.
 */
package kr.meltetia.app

internal enum class InstallStep {
    Idle,
    Preparing,
    Ready,
    Permission,
    Installer
}
