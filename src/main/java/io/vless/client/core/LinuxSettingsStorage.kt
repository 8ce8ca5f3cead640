/*
 * Stores settings as strings and booleans in the per-user preferences node
 * "io.vless.client.settings", with no explicit flush.
 */
package io.vless.client.core

import io.vless.client.domain.SettingsStorage
import java.util.prefs.Preferences

class LinuxSettingsStorage : SettingsStorage {
    private val prefs = Preferences.userRoot().node("io.vless.client.settings")

    override fun putString(key: String, value: String?) {
        // Passing null removes the key, so a later getString returns the caller's default.
        if (value != null) prefs.put(key, value) else prefs.remove(key)
    }

    override fun getString(key: String, defaultValue: String?): String? {
        return prefs.get(key, defaultValue)
    }

    override fun putBoolean(key: String, value: Boolean) {
        prefs.putBoolean(key, value)
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return prefs.getBoolean(key, defaultValue)
    }
}
