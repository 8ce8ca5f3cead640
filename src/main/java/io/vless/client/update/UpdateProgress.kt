/*
 * Stages reported by DesktopUpdateManager in order; HashFailed and Error end an attempt, and the
 * progress in Downloading is a 0 to 1 fraction that stays 0 when the total size is unknown.
 */
package io.vless.client.update

/**
 * Stages of an update: download, SHA-256 check, install.
 */
sealed class UpdateProgress {
    data class Downloading(val progress: Float, val bytesDownloaded: Long, val totalBytes: Long) : UpdateProgress()
    data object VerifyingHash : UpdateProgress()
    data object HashVerified : UpdateProgress()
    data class HashFailed(val message: String) : UpdateProgress()
    data object Installing : UpdateProgress()
    data class Error(val message: String) : UpdateProgress()
}
