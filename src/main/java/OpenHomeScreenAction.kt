import androidx.compose.runtime.MutableState

/**
 * Function object for "Home Screen" navigation.
 */
class OpenHomeScreenAction(
    private val currentScreen: MutableState<Screen>,
) : () -> Unit {
    /**
     * Sets Screen.Home, the same write as ShowHomeScreenAction and ResetToHomeScreenAction.
     */
    override fun invoke() {
        currentScreen.value = Screen.Home
    }
}
