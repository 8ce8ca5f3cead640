/*
 * Turns update progress events into Compose state for the download dialog: a progress fraction, a
 * status line, a byte counter and an error message. Each event writes only the fields it concerns,
 * so other values persist. For example, the byte text from the last Downloading event stays shown
 * through hash verification.
 */
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import io.vless.client.update.UpdateProgress

/**
 * Function object for download progress listener.
 * Updates download UI based on progress events.
 */
class DownloadProgressListener(
    private val downloadProgress: MutableFloatState,
    private val downloadStatusText: MutableState<String>,
    private val downloadBytesText: MutableState<String>,
    private val downloadError: MutableState<String?>,
    private val showDownloadProgressDialog: MutableState<Boolean>,
) : (UpdateProgress) -> Unit {
    override fun invoke(progress: UpdateProgress) {
        // Any other subtype falls to the empty branch and leaves all state unchanged.
        when (progress) {
            is UpdateProgress.Downloading -> {
                downloadProgress.value = progress.progress
                downloadStatusText.value = "Downloading..."
                downloadBytesText.value = "${formatBytes(progress.bytesDownloaded)} / ${formatBytes(progress.totalBytes)}"
            }
            is UpdateProgress.VerifyingHash -> {
                // Forces the bar to full while hashing, whatever the last Downloading fraction
                // was.
                downloadProgress.value = 1f
                downloadStatusText.value = "Verifying hash..."
            }
            is UpdateProgress.HashVerified -> {
                downloadStatusText.value = "Hash verified ✓"
            }
            is UpdateProgress.HashFailed -> {
                // The dialog flag is left unchanged here; in this listener only Installing clears
                // it.
                downloadError.value = progress.message
                downloadStatusText.value = "Hash verification failed"
            }
            is UpdateProgress.Installing -> {
                downloadStatusText.value = "Installing..."
                showDownloadProgressDialog.value = false
            }
            is UpdateProgress.Error -> {
                downloadError.value = progress.message
                downloadStatusText.value = "Error"
            }
            else -> {}
        }
    }
}
