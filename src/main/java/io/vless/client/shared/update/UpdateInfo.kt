package io.vless.client.shared.update

import kotlinx.serialization.Serializable

/**
 * A newer release offered by the backend for this platform and architecture.
 */
@Serializable
data class UpdateInfo(
    val latestVersion: String,
    val downloadUrl: String,
    val sha256: String
)
