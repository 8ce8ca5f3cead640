/*
 * Runs one sign-in attempt through AppRepository and exposes its progress and failure as
 * StateFlows for the login screen. login raises isLoading and clears the previous error first, and
 * lowers isLoading in finally, so the flag never stays set after an exception.
 */
package io.vless.client.ui.viewmodel

import io.vless.client.data.repository.AppRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SharedLoginViewModel(private val appRepository: AppRepository) {
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /** The server's answer to the last failed attempt. */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * Returns true once the tokens are stored; otherwise the reason is in [error].
     */
    suspend fun login(email: String, password: String): Boolean {
        _isLoading.value = true
        _error.value = null
        return try {
            appRepository.login(email, password)
            true
        } catch (e: Exception) {
            // Any exception counts as a failed attempt; its message, or a fixed fallback when it
            // has none, becomes the error text.
            _error.value = e.message ?: "Не удалось войти"
            false
        } finally {
            _isLoading.value = false
        }
    }
}
