/*
 * Navigates to the notifications screen by setting the shared current-screen state.
 */
import androidx.compose.runtime.MutableState

/**
 * Function object for "Open Notifications".
 */
class OpenNotificationsAction(
    private val currentScreen: MutableState<Screen>,
) : () -> Unit {
    override fun invoke() {
        currentScreen.value = Screen.Notifications
    }
}
