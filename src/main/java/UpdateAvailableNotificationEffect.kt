/*
 * Reacts to non-null update info by storing it, opening the update dialog and posting a tray
 * notification. Null info does nothing.
 */
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState

import io.vless.client.shared.update.UpdateInfo

/**
 * Shows the update dialog and sends a tray notification when update info is present.
 */
suspend fun handleUpdateAvailableNotification(
    trayState: TrayState,
    updateInfo: State<UpdateInfo?>,
    pendingUpdateInfo: MutableState<UpdateInfo?>,
    showUpdateDialog: MutableState<Boolean>,
) {
    // The value is read once per call, so later changes need another call.
    val currentInfo = updateInfo.value
    if (currentInfo != null) {
        // Kept in separate state, so it stays set even if updateInfo later becomes null.
        pendingUpdateInfo.value = currentInfo
        showUpdateDialog.value = true

        trayState.sendNotification(
            Notification(
                title = "Update Available",
                message = "New version ${currentInfo.latestVersion} is available.",
                type = Notification.Type.Info
            )
        )
    }
}
