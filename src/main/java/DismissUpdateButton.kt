/*
 * Renders a text button that only hides the update dialog by setting the shared visibility flag to
 * false.
 */
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun DismissUpdateButton(showUpdateDialog: MutableState<Boolean>) {
    TextButton(
        onClick = { showUpdateDialog.value = false },
    ) {
        Text("Later")
    }
}
