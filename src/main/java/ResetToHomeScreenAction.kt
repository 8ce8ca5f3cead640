import androidx.compose.runtime.MutableState

/**
 * Function object for "Reset To Home Screen".
 */
class ResetToHomeScreenAction(
    private val currentScreen: MutableState<Screen>,
) : () -> Unit {
    /**
     * Sets Screen.Home, matching OpenHomeScreenAction and ShowHomeScreenAction.
     */
    override fun invoke() {
        currentScreen.value = Screen.Home
    }
}
