import androidx.compose.runtime.MutableState

/**
 * Function object for "Reset To Home Screen".
 */
class ResetToHomeScreenAction(
    private val currentScreenDelegate: MutableState<Screen>,
) : () -> Unit {
    /**
     * Sets Screen.Home, matching OpenHomeScreenAction and ShowHomeScreenAction.
     */
    override fun invoke() {
        currentScreenDelegate.value = Screen.Home
    }
}
