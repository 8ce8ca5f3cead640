import androidx.compose.runtime.MutableState

/**
 * Function object for "Open Account".
 */
class OpenAccountAction(
    private val currentScreenDelegate: MutableState<Screen>,
) : () -> Unit {
    /**
     * Switches screens by writing the shared screen state, which Compose observes.
     */
    override fun invoke() {
        currentScreenDelegate.value = Screen.Account
    }
}
