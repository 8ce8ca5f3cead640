import androidx.compose.runtime.MutableState

/**
 * Function object for "Open Notifications".
 */
class OpenNotificationsAction(
    private val currentScreenDelegate: MutableState<Screen>,
) : () -> Unit {
    /**
     * Switches screens by writing the shared screen state, which Compose observes.
     */
    override fun invoke() {
        currentScreenDelegate.value = Screen.Notifications
    }
}
