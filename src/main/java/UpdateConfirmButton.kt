/*
 * Renders the update dialog's confirm button. On click it swaps the update dialog for the download
 * progress dialog, resets the shared progress, status, byte and error states, and starts the
 * update in a coroutine. Progress reports come back into those same states through a
 * DownloadProgressListener built from them.
 */
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import io.vless.client.shared.update.UpdateInfo
import io.vless.client.update.DesktopUpdateManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun UpdateConfirmButton(
    scope: CoroutineScope,
    showUpdateDialog: MutableState<Boolean>,
    showDownloadProgressDialog: MutableState<Boolean>,
    downloadProgress: MutableFloatState,
    downloadStatusText: MutableState<String>,
    downloadBytesText: MutableState<String>,
    downloadError: MutableState<String?>,
    updateManager: DesktopUpdateManager,
    pendingUpdateInfo: MutableState<UpdateInfo?>,
) {
    // The resets run synchronously before the launch, so the progress dialog opens with cleared
    // values rather than ones left over from an earlier attempt.
    TextButton(
        onClick = {
            showUpdateDialog.value = false
            showDownloadProgressDialog.value = true
            downloadProgress.floatValue = 0f
            downloadStatusText.value = "Starting download..."
            downloadBytesText.value = ""
            downloadError.value = null
            scope.launch {
                // pendingUpdateInfo must hold a value by the time of the click; if it is null, the
                // non-null assertion throws inside the launched coroutine.
                updateManager.performUpdate(
                    info = pendingUpdateInfo.value!!,
                    onProgress = DownloadProgressListener(
                        downloadProgress = downloadProgress,
                        downloadStatusText = downloadStatusText,
                        downloadBytesText = downloadBytesText,
                        downloadError = downloadError,
                        showDownloadProgressDialog = showDownloadProgressDialog,
                    ),
                )
            }
        },
    ) {
        Text("Connect")
    }
}
