/*
 * Logs the user out through the repository, clears the login flag and resets navigation to Home.
 */
import androidx.compose.runtime.MutableState

import io.vless.client.data.repository.AppRepository

/**
 * Function object for "Logout".
 */
class LogoutAction(
    private val appRepository: AppRepository,
    private val isLoggedIn: MutableState<Boolean>,
    private val currentScreen: MutableState<Screen>,
) : () -> Unit {
    override fun invoke() {
        appRepository.logout()
        isLoggedIn.value = false
        // This means a later login does not reopen the screen that was shown before logout.
        currentScreen.value = Screen.Home
    }
}
