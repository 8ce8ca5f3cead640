/*
 * Three outcomes of an update check: a newer release with its UpdateInfo, nothing newer, or an
 * error message.
 */
package io.vless.client.ui.viewmodel

import io.vless.client.shared.update.UpdateInfo

/**
 * Result of a manual update check; the UI resets it once shown.
 */
sealed class UpdateCheckStatus {
    data class UpdateAvailable(val info: UpdateInfo) : UpdateCheckStatus()
    data object NoUpdate : UpdateCheckStatus()
    data class Error(val message: String) : UpdateCheckStatus()
}
