import androidx.compose.runtime.MutableState

/**
 * Function object for "Open Account".
 */
class OpenAccountAction(
    private val currentScreen: MutableState<Screen>,
) : () -> Unit {
    /**
     * Switches screens by writing the shared screen state, which Compose observes.
     */
    override fun invoke() {
        currentScreen.value = Screen.Account
    }
}
