/*
 * Starts the desktop client. It sends Napier logging to a file under the user's home and builds
 * the repositories, the VPN service and the two view models that share them. It then runs a
 * Compose application with a tray icon and one main window. The tray's exit item and the window's
 * close button both go through ExitManager.exitCallback, so the VPN service is cleaned up before
 * the application exits. The window content object is remembered once and holds the shared view
 * models and the tray state.
 */
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState

import io.github.aakira.napier.Napier
import io.vless.client.core.FileAntilog
import io.vless.client.core.LinuxDeviceInfoProvider
import io.vless.client.core.LinuxSettingsStorage
import io.vless.client.core.LinuxTokenStorage
import io.vless.client.core.LinuxVpnService
import io.vless.client.data.repository.AppRepository
import io.vless.client.data.repository.SettingsRepository
import io.vless.client.ui.viewmodel.SharedHomeViewModel
import io.vless.client.ui.viewmodel.SharedLoginViewModel

import java.io.File
import javax.imageio.ImageIO

fun main() {
    val logFile = File(System.getProperty("user.home"), ".vless-client/logs/app.log")
    // Set before anything else logs, so the startup messages already reach the file.
    Napier.base(FileAntilog(logFile))
    Napier.i("Main: starting, log file ${logFile.absolutePath}")

    val appRepository = AppRepository(LinuxTokenStorage(), LinuxDeviceInfoProvider())
    val settingsRepository = SettingsRepository(LinuxSettingsStorage())
    val vpnService = LinuxVpnService(appRepository, settingsRepository)
    val loginViewModel = SharedLoginViewModel(appRepository)
    // Both view models get the same AppRepository, so a login made through the login view model
    // changes the isLoggedIn flow the home side reads.
    val viewModel = SharedHomeViewModel(appRepository, vpnService, settingsRepository)
    // When TUN mode can't be had, the same connection restarts as a proxy
    vpnService.setTunFallbackCallback { viewModel.fallbackToProxy() }

    // Placeholder art: one solid circle
    val icon = BitmapPainter(ImageIO.read(ClassLoader.getSystemResource("tray_icon.png")).toComposeImageBitmap())

    application {
        // Assigned inside application so the callback can reach exitApplication; closing the
        // window runs this same path rather than only hiding the window.
        ExitManager.exitCallback = {
            Napier.i("Main: exiting")
            vpnService.cleanup()
            exitApplication()
        }
        val trayState = rememberTrayState()
        val windowState = rememberWindowState(width = 960.dp, height = 680.dp)
        val windowContent = remember { MainWindowContent(appRepository, logFile, loginViewModel, viewModel, trayState) }

        Tray(
            icon = icon,
            state = trayState,
            tooltip = "VlessVPN",
            onAction = { windowState.isMinimized = false },
            menu = {
                Item("Открыть", onClick = { windowState.isMinimized = false })
                Item("Подключить", onClick = ConnectVpnAction(viewModel))
                Item("Отключить", onClick = DisconnectVpnAction(viewModel))
                Separator()
                Item("Выход", onClick = { ExitManager.exitCallback?.invoke() })
            }
        )
        Window(
            onCloseRequest = { ExitManager.exitCallback?.invoke() },
            state = windowState,
            title = "VlessVPN",
            icon = icon
        ) {
            with(windowContent) { Content() }
        }
    }
}
