/*
 * Every getter takes a default from the caller, as SettingsRepository does for TUN mode.
 */
package io.vless.client.domain

/**
 * Key-value store for user settings.
 */
interface SettingsStorage {
    fun putString(key: String, value: String?)
    fun getString(key: String, defaultValue: String?): String?
    fun putBoolean(key: String, value: Boolean)
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
}
