import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import io.vless.client.update.UpdateProgress

/**
 * Function object for download progress listener.
 * Updates download UI based on progress events.
 */
class DownloadProgressListener(
    private val downloadProgressDelegate: MutableFloatState,
    private val downloadStatusTextDelegate: MutableState<String>,
    private val downloadBytesTextDelegate: MutableState<String>,
    private val downloadErrorDelegate: MutableState<String?>,
    private val showDownloadProgressDialogDelegate: MutableState<Boolean>,
) : (UpdateProgress) -> Unit {
    /**
     * Maps each download stage to dialog fields; stages not listed leave the UI unchanged.
     */
    override fun invoke(progress: UpdateProgress) {
        when (progress) {
            is UpdateProgress.Downloading -> {
                downloadProgressDelegate.value = progress.progress
                downloadStatusTextDelegate.value = "Downloading..."
                // Byte text pairs downloaded and total sizes, both formatted by formatBytes.
                downloadBytesTextDelegate.value = "${formatBytes(progress.bytesDownloaded)} / ${formatBytes(progress.totalBytes)}"
            }
            is UpdateProgress.VerifyingHash -> {
                // Hashing starts after the download, so the bar is set full at 1f.
                downloadProgressDelegate.value = 1f
                downloadStatusTextDelegate.value = "Verifying hash..."
            }
            is UpdateProgress.HashVerified -> {
                downloadStatusTextDelegate.value = "Hash verified ✓"
            }
            is UpdateProgress.HashFailed -> {
                // A hash failure keeps the dialog open and shows the message as an error.
                downloadErrorDelegate.value = progress.message
                downloadStatusTextDelegate.value = "Hash verification failed"
            }
            is UpdateProgress.Installing -> {
                downloadStatusTextDelegate.value = "Installing..."
                // Installing is the only stage that closes the progress dialog.
                showDownloadProgressDialogDelegate.value = false
            }
            is UpdateProgress.Error -> {
                // Errors set the message but leave the dialog open for the user to read.
                downloadErrorDelegate.value = progress.message
                downloadStatusTextDelegate.value = "Error"
            }
            else -> {}
        }
    }
}
