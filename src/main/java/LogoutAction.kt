import androidx.compose.runtime.MutableState

import io.vless.client.data.repository.AppRepository

/**
 * Function object for "Logout".
 */
class LogoutAction(
    private val appRepository: AppRepository,
    private val isLoggedInDelegate: MutableState<Boolean>,
    private val currentScreenDelegate: MutableState<Screen>,
) : () -> Unit {
    override fun invoke() {
        // Repository logout runs first, then login state clears and navigation returns to Home.
        appRepository.logout()
        isLoggedInDelegate.value = false
        currentScreenDelegate.value = Screen.Home
    }
}
