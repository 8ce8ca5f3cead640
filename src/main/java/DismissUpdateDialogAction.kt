import androidx.compose.runtime.MutableState

/**
 * Function object for "Dismiss Update Dialog".
 */
class DismissUpdateDialogAction(
    private val showUpdateDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showUpdateDialog.value = false
    }
}
