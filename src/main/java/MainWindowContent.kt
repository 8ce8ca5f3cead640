/*
 * Builds the desktop window's top-level UI. It sets a minimum frame size, mirrors the repository's
 * login flow into local state, and tracks the current screen. It then passes both values to
 * mainAppContent inside the app theme, along with callbacks that write back to that state.
 */
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.TrayState

import io.vless.client.data.repository.AppRepository
import io.vless.client.ui.theme.XAndroidAppTheme
import io.vless.client.ui.viewmodel.SharedHomeViewModel
import io.vless.client.ui.viewmodel.SharedLoginViewModel

import java.awt.Dimension
import java.io.File

class MainWindowContent(
    private val appRepository: AppRepository,
    private val logFile: File,
    private val loginViewModel: SharedLoginViewModel,
    private val viewModel: SharedHomeViewModel,
    private val trayState: TrayState
) {
    @Composable
    fun FrameWindowScope.Content() {
        // Set minimum window size
        window.minimumSize = Dimension(800, 600)

        val repoIsLoggedIn by appRepository.isLoggedIn.collectAsState()
        // A local copy lets mainAppContent flip the login state through onLoggedInChange without
        // touching the repository. Because remember keeps only the first value, the effect below
        // resyncs it.
        var isLoggedIn by remember { mutableStateOf(repoIsLoggedIn) }
        // Keep the local login state in sync with the repository
        LaunchedEffect(repoIsLoggedIn) {
            // Runs on each repository change and overwrites any local change made since.
            isLoggedIn = repoIsLoggedIn
        }
        // Starts on Screen.Home and survives recomposition; only onScreenChange updates it.
        var currentScreen by remember { mutableStateOf(Screen.Home) }

        XAndroidAppTheme {
            // The callbacks assign the remembered state, so a change made from a child screen
            // recomposes this content.
            mainAppContent(
                loginViewModel = loginViewModel,
                viewModel = viewModel,
                currentScreen = currentScreen,
                onScreenChange = { currentScreen = it },
                onExportLogs = { exportLogs(logFile) },
                isLoggedIn = isLoggedIn,
                onLoggedInChange = { isLoggedIn = it },
                trayState = trayState,
                appRepository = appRepository
            )
        }
    }
}
