/*
 * Persists the TUN mode choice as one boolean under a fixed key in the injected SettingsStorage.
 */
package io.vless.client.data.repository

import io.vless.client.domain.SettingsStorage

class SettingsRepository(private val settingsStorage: SettingsStorage) {
    /**
     * TUN mode is on unless the user turned it off, as LinuxVpnService assumes.
     */
    fun getTunModeEnabled(): Boolean = settingsStorage.getBoolean(KEY_TUN_MODE, true)

    fun setTunModeEnabled(enabled: Boolean) {
        // connect reads this value each time, so a change applies to the next connection, not the
        // running one.
        settingsStorage.putBoolean(KEY_TUN_MODE, enabled)
    }

    private companion object {
        const val KEY_TUN_MODE = "tun_mode_enabled"
    }
}
