import androidx.compose.runtime.MutableState

/**
 * Function object for "Open Settings".
 */
class OpenSettingsAction(
    private val currentScreen: MutableState<Screen>,
) : () -> Unit {
    /**
     * Switches screens by writing the shared screen state, which Compose observes.
     */
    override fun invoke() {
        currentScreen.value = Screen.Settings
    }
}
