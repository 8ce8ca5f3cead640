import androidx.compose.runtime.MutableState

/**
 * Function object for "Show Home Screen".
 */
class ShowHomeScreenAction(
    private val currentScreen: MutableState<Screen>,
) : () -> Unit {
    /**
     * Sets Screen.Home, matching OpenHomeScreenAction and ResetToHomeScreenAction.
     */
    override fun invoke() {
        currentScreen.value = Screen.Home
    }
}
