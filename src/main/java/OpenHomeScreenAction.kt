import androidx.compose.runtime.MutableState

/**
 * Function object for "Home Screen" navigation.
 */
class OpenHomeScreenAction(
    private val currentScreenDelegate: MutableState<Screen>,
) : () -> Unit {
    /**
     * Sets Screen.Home, the same write as ShowHomeScreenAction and ResetToHomeScreenAction.
     */
    override fun invoke() {
        currentScreenDelegate.value = Screen.Home
    }
}
