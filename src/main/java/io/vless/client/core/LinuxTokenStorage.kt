/*
 * Keeps the access and refresh tokens in the per-user preferences node "io.vless.client.tokens".
 * Saving and clearing change both keys and then flush them. A flush failure is logged and printed
 * but not thrown, so callers cannot tell it apart from success. Reads log only whether a token is
 * present and never its value.
 */
package io.vless.client.core

import io.github.aakira.napier.Napier
import io.vless.client.domain.TokenStorage
import java.util.prefs.Preferences

class LinuxTokenStorage : TokenStorage {
    private val prefs = Preferences.userRoot().node("io.vless.client.tokens")

    override fun saveTokens(accessToken: String, refreshToken: String) {
        Napier.d("LinuxTokenStorage: Saving tokens.")
        prefs.put("access_token", accessToken)
        prefs.put("refresh_token", refreshToken)
        try {
            // Flushing writes both changes to the backing store now instead of on the Preferences
            // backend's own schedule.
            prefs.flush()
            Napier.d("LinuxTokenStorage: Tokens flushed to disk.")
        } catch (e: Exception) {
            Napier.e("LinuxTokenStorage: Failed to flush tokens: ${e.message}", e)
            e.printStackTrace()
        }
    }

    override fun getAccessToken(): String? {
        val token = prefs.get("access_token", null)
        Napier.d("LinuxTokenStorage: getAccessToken returning ${if (token != null) "<redacted>" else null}")
        return token
    }

    override fun getRefreshToken(): String? {
        val token = prefs.get("refresh_token", null)
        Napier.d("LinuxTokenStorage: getRefreshToken returning ${if (token != null) "<redacted>" else null}")
        return token
    }

    override fun clearTokens() {
        Napier.d("LinuxTokenStorage: Clearing tokens.")
        prefs.remove("access_token")
        prefs.remove("refresh_token")
        try {
            prefs.flush()
            Napier.d("LinuxTokenStorage: Tokens cleared and flushed.")
        } catch (e: Exception) {
            Napier.e("LinuxTokenStorage: Failed to flush cleared tokens: ${e.message}", e)
            e.printStackTrace()
        }
    }
}
