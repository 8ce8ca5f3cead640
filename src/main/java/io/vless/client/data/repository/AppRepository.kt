/*
 * Wraps the backend's JSON HTTP API with the JDK HttpClient and keeps sign-in state as a
 * StateFlow. Every call goes through send, which attaches the bearer token, runs on the IO
 * dispatcher, and either returns a 2xx body or throws an IOException. Login stores the returned
 * tokens and sets the flag, and logout clears both. Because a 401 inside send calls logout,
 * observers of isLoggedIn also see a session end that no screen asked for.
 */
package io.vless.client.data.repository

import io.github.aakira.napier.Napier
import io.vless.client.domain.DeviceInfoProvider
import io.vless.client.domain.TokenStorage
import io.vless.client.shared.update.UpdateInfo
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class ServerLink(val name: String, val link: String)

/**
 * servers defaults to empty when the backend omits it; connect in SharedHomeViewModel uses only
 * the first entry and fails when the list is empty.
 */
@Serializable
data class Account(val email: String, val plan: String, val expiresAt: String, val servers: List<ServerLink> = emptyList())

@Serializable
data class AppNotification(val title: String, val message: String, val date: String)

@Serializable
private data class LoginRequest(
    val email: String,
    val password: String,
    val deviceName: String,
    val deviceUuid: String,
    val platform: String
)

@Serializable
private data class TokenResponse(val accessToken: String, val refreshToken: String)

/**
 * Talks to the backend and keeps the session. A 401 on an authorized call ends the session.
 */
class AppRepository(
    private val tokenStorage: TokenStorage,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val baseUrl: String = System.getProperty("vless.api.url") ?: "http://localhost:8080"
) {
    /**
     * ignoreUnknownKeys lets responses carry extra fields, which checkForUpdates relies on when it
     * decodes the whole check response, updateAvailable included, into UpdateInfo.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

    /**
     * True at startup whenever any access token is stored, without asking the server; a stale
     * token is only dropped by the first 401.
     */
    private val _isLoggedIn = MutableStateFlow(tokenStorage.getAccessToken() != null)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    suspend fun login(email: String, password: String) {
        val request = LoginRequest(
            email = email.trim(),
            password = password,
            deviceName = deviceInfoProvider.getDeviceName(),
            deviceUuid = deviceInfoProvider.getDeviceUuid(),
            platform = deviceInfoProvider.getPlatform()
        )
        // A non-2xx answer throws from send before anything is saved, so a failed login leaves
        // storage and the flag unchanged.
        val tokens = json.decodeFromString<TokenResponse>(send("/api/auth/login", json.encodeToString(request)))
        tokenStorage.saveTokens(tokens.accessToken, tokens.refreshToken)
        _isLoggedIn.value = true
        Napier.i("AppRepository: signed in")
    }

    suspend fun getAccount(): Account = json.decodeFromString(send("/api/account"))

    suspend fun getNotifications(): List<AppNotification> = json.decodeFromString(send("/api/notifications"))

    /**
     * Returns the newer release, or null when this version is the latest.
     */
    suspend fun checkForUpdates(platform: String, arch: String, version: String): UpdateInfo? {
        // Each value is URL-encoded, so version "1.2 beta" becomes 1.2+beta; the fixed keys are
        // left as they are.
        val query = listOf("platform" to platform, "arch" to arch, "version" to version)
            .joinToString("&") { (key, value) -> "$key=${URLEncoder.encode(value, Charsets.UTF_8)}" }
        val body = json.parseToJsonElement(send("/api/updates/check?$query")).jsonObject
        // A missing or false updateAvailable both mean no update; a value that is not a boolean
        // throws instead.
        if (body["updateAvailable"]?.jsonPrimitive?.boolean != true) return null
        return json.decodeFromJsonElement(UpdateInfo.serializer(), body)
    }

    fun logout() {
        tokenStorage.clearTokens()
        _isLoggedIn.value = false
    }

    /**
     * Sends the stored access token when there is one and returns the body of a 2xx answer; any
     * other answer throws with the server's error text.
     */
    private suspend fun send(path: String, jsonBody: String? = null): String = withContext(Dispatchers.IO) {
        val builder = HttpRequest.newBuilder(URI.create(baseUrl + path)).timeout(Duration.ofSeconds(15))
        // Read on every call, so a token saved by login is used at once and a cleared one is no
        // longer sent.
        val token = tokenStorage.getAccessToken()
        token?.let { builder.header("Authorization", "Bearer $it") }
        if (jsonBody != null) {
            builder.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(jsonBody))
        }
        val response = try {
            client.send(builder.build(), HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            throw IOException("Сервер недоступен: ${e.message ?: baseUrl}", e)
        }
        val code = response.statusCode()
        if (code in 200..299) return@withContext response.body()
        Napier.w("AppRepository: $path answered $code")
        // Only a 401 to a request that carried a token ends the session; a 401 to a request sent
        // without a token, such as a login with nothing stored, just throws.
        if (code == 401 && token != null) {
            // The server no longer accepts this session
            logout()
        }
        // Takes the error field of a JSON object body; a non-JSON body or a missing field falls
        // back to the generic text with the status code, for example 502.
        val message = runCatching {
            json.parseToJsonElement(response.body()).jsonObject["error"]?.jsonPrimitive?.content
        }.getOrNull()
        throw IOException(message ?: "Ошибка сервера ($code)")
    }
}
