/*
 * AppRepository saves tokens at login, reads the access token per request and clears them at
 * logout.
 */
package io.vless.client.domain

/**
 * Keeps the session tokens issued by the backend.
 */
interface TokenStorage {
    fun saveTokens(accessToken: String, refreshToken: String)
    fun getAccessToken(): String?
    fun getRefreshToken(): String?
    fun clearTokens()
}
