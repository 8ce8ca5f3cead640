/*
 * Handles a single update check result. UpdateAvailable stores its info and opens the update
 * dialog, NoUpdate opens the no-update dialog, and Error is only logged. Each of these three cases
 * then asks the view model to reset the status. Null or any other status does nothing.
 */
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import io.github.aakira.napier.Napier
import io.vless.client.shared.update.UpdateInfo
import io.vless.client.ui.viewmodel.SharedHomeViewModel
import io.vless.client.ui.viewmodel.UpdateCheckStatus

/**
 * Handles update check status changes.
 */
@Suppress("LongParameterList")
suspend fun observeUpdateCheckStatus(
    viewModel: SharedHomeViewModel,
    updateCheckStatus: State<UpdateCheckStatus?>,
    pendingUpdateInfo: MutableState<UpdateInfo?>,
    showUpdateDialog: MutableState<Boolean>,
    showNoUpdateDialog: MutableState<Boolean>,
) {
    val status = updateCheckStatus.value
    when (status) {
        is UpdateCheckStatus.UpdateAvailable -> {
            pendingUpdateInfo.value = status.info
            showUpdateDialog.value = true
            // The reset comes after the dialog state has been written.
            viewModel.resetUpdateCheckStatus()
        }
        is UpdateCheckStatus.NoUpdate -> {
            showNoUpdateDialog.value = true
            viewModel.resetUpdateCheckStatus()
        }
        is UpdateCheckStatus.Error -> {
            Napier.e("Main: Update check error: ${status.message}")
            viewModel.resetUpdateCheckStatus()
        }
        else -> {}
    }
}
