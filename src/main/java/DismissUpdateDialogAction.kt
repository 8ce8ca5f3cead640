import androidx.compose.runtime.MutableState

/**
 * Function object for "Dismiss Update Dialog".
 */
class DismissUpdateDialogAction(
    private val showUpdateDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showUpdateDialogDelegate.value = false
    }
}
