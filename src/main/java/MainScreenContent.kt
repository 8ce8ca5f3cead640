/*
 * Renders the signed-in desktop client UI. While logged out it shows only the login screen; after
 * login it shows dialogs for update checks and update downloads, and switches between the home,
 * settings, notifications and account screens. Screen and login state belong to the caller:
 * mainAppContent wraps each plain value and its change callback in a CallbackState, so the writes
 * made here go back out through the callbacks. Update signals come from two view-model flows whose
 * effects set the dialog flags. Confirming an update launches a download, and its progress
 * callback feeds the progress dialog.
 */
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import io.vless.client.data.repository.AppRepository
import io.vless.client.shared.update.UpdateInfo
import io.vless.client.ui.screens.LoginScreen
import io.vless.client.ui.screens.NotificationCenterScreen
import io.vless.client.ui.screens.PremiumAccountScreen
import io.vless.client.ui.screens.PremiumHomeScreen
import io.vless.client.ui.screens.PremiumSettingsScreen
import io.vless.client.ui.viewmodel.SharedHomeViewModel
import io.vless.client.ui.viewmodel.SharedLoginViewModel
import io.vless.client.ui.viewmodel.UpdateCheckStatus
import io.vless.client.update.DesktopUpdateManager
import kotlinx.coroutines.launch

/**
 * Holds every dependency of the main UI; an instance is rebuilt on each composition of
 * mainAppContent and lives only for that call.
 */
private class MainScreenContent(
    private val loginViewModel: SharedLoginViewModel,
    private val viewModel: SharedHomeViewModel,
    private val currentScreen: MutableState<Screen>,
    private val onExportLogs: () -> Unit,
    private val isLoggedIn: MutableState<Boolean>,
    private val trayState: TrayState,
    private val appRepository: AppRepository
) {
    /**
     * As an operator, invoke lets the caller compose the instance with a bare (); its remembered
     * values are tied to this call site, not to the short-lived instance.
     */
    @Composable
    operator fun invoke() {
        if (!isLoggedIn.value) {
            // The view model is told about the login before the flags flip, and the screen is
            // reset to Home so a later login never reopens a screen left before logout.
            LoginScreen(loginViewModel = loginViewModel, onLoginSuccess = {
                viewModel.onLoggedIn()
                isLoggedIn.value = true
                currentScreen.value = Screen.Home
            })
        } else {
            // Each flow emission recomposes this branch and re-triggers the keyed effects below.
            val updateInfo by viewModel.updateInfo.collectAsState()
            val updateCheckStatus by viewModel.updateCheckStatus.collectAsState()
            var showUpdateDialog by remember { mutableStateOf(false) }
            var showNoUpdateDialog by remember { mutableStateOf(false) }
            var pendingUpdateInfo by remember { mutableStateOf<UpdateInfo?>(null) }
            // The scope is cancelled when the logged-in branch leaves composition, so a logout
            // also stops any running download.
            val coroutineScope = rememberCoroutineScope()
            // Remembered so that one manager instance serves every recomposition while logged in.
            val updateManager = remember { DesktopUpdateManager() }
            // Re-runs only when the status value changes, so a handled status is reset and the
            // next check shows its dialog again. The dialog stays hidden until the effect below has
            // stored the update info.
            LaunchedEffect(updateCheckStatus) {
                val status = updateCheckStatus
                if (status is UpdateCheckStatus.UpdateAvailable) {
                    showUpdateDialog = true
                } else if (status is UpdateCheckStatus.NoUpdate) {
                    showNoUpdateDialog = true
                }
                if (status != null) viewModel.resetUpdateCheckStatus()
            }
            // The inequality check fires the tray notification and dialog once per distinct
            // UpdateInfo; a later check of the same info reopens the dialog through the effect above.
            LaunchedEffect(updateInfo) {
                updateInfo?.let {
                    if (it != pendingUpdateInfo) {
                        pendingUpdateInfo = it
                        trayState.sendNotification(Notification("VlessVPN обновление", "Доступно обновление v${it.latestVersion}"))
                        showUpdateDialog = true
                    }
                }
            }
            // These hold the state of the progress dialog; they are reset on each confirm instead
            // of being cleared when the dialog closes.
            var showDownloadProgressDialog by remember { mutableStateOf(false) }
            var downloadProgress by remember { mutableFloatStateOf(0.0f) }
            var downloadStatusText by remember { mutableStateOf("") }
            var downloadBytesText by remember { mutableStateOf("") }
            var downloadError by remember { mutableStateOf<String?>(null) }
            // Both conditions are checked because the status effect can raise the flag before any
            // UpdateInfo has been stored.
            if (showUpdateDialog && pendingUpdateInfo != null) {
                AlertDialog(onDismissRequest = { showUpdateDialog = false }, confirmButton = {
                    TextButton(onClick = {
                        pendingUpdateInfo?.let { info ->
                            showUpdateDialog = false
                            // Clearing old progress, byte text and error first means a second
                            // attempt never shows numbers from the previous one.
                            downloadProgress = 0.0f
                            downloadStatusText = "Загрузка обновления..."
                            downloadBytesText = ""
                            downloadError = null
                            showDownloadProgressDialog = true
                            coroutineScope.launch {
                                try {
                                    // The callback writes Compose state directly, so each report
                                    // redraws the bar and byte text; LinearProgressIndicator reads
                                    // progress as a fraction from 0 to 1.
                                    updateManager.downloadAndInstall(info) { progress, bytesText ->
                                        downloadProgress = progress
                                        downloadBytesText = bytesText
                                    }
                                } catch (e: Exception) {
                                    // The failure is caught so that it shows in the dialog instead
                                    // of escaping the launched coroutine.
                                    downloadError = e.message
                                }
                            }
                        }
                    }) {
                        Text("Обновить")
                    }
                }, dismissButton = {
                    TextButton(onClick = { showUpdateDialog = false }) {
                        Text("Позже")
                    }
                }, title = {
                    Text("Доступно обновление")
                }, text = {
                    Text("Доступна новая версия v${pendingUpdateInfo?.latestVersion}")
                })
            }
            if (showDownloadProgressDialog) {
                // Closing the dialog only hides it and clears the error; the download coroutine
                // keeps running in the remembered scope.
                AlertDialog(onDismissRequest = {
                    downloadError = null
                    showDownloadProgressDialog = false
                }, confirmButton = {
                    // Closing is only offered once the download has failed
                    if (downloadError != null) {
                        TextButton(onClick = { showDownloadProgressDialog = false }) {
                            Text("Закрыть")
                        }
                    }
                }, title = {
                    Text("Обновление", color = Color(0xFFFEB2C2), fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }, text = {
                    Column(Modifier.padding(start = 24.dp, top = 8.dp, end = 24.dp)) {
                        Text(downloadStatusText, color = Color(0xFFA5A139), fontSize = 18.sp)
                        Spacer(Modifier.height(16.dp))
                        LinearProgressIndicator(
                            progress = downloadProgress,
                            modifier = Modifier.fillMaxWidth(),
                            color = Color(0xFFFFC080),
                            trackColor = Color(0xFF202020)
                        )
                        Spacer(Modifier.height(16.dp))
                        Text(downloadBytesText, color = Color(0xFFFFFC11), fontSize = 14.sp)
                        // The error text and its spacer are drawn only for a non-empty message, so
                        // a blank message adds no gap.
                        if (!downloadError.isNullOrEmpty()) {
                            Spacer(Modifier.height(16.dp))
                            // The cast is needed because a delegated var cannot be smart-cast
                            // after the isNullOrEmpty check.
                            Text(downloadError as String, color = Color(0xFFC1EF8D), fontSize = 14.sp)
                        }
                    }
                })
            }
            // This dialog has its own flag, so it can appear alongside the update dialogs without
            // affecting them.
            if (showNoUpdateDialog) {
                AlertDialog(onDismissRequest = { showNoUpdateDialog = false }, confirmButton = {
                    TextButton(onClick = { showNoUpdateDialog = false }) {
                        Text("OK")
                    }
                }, title = {
                    Text("Обновлений нет")
                }, text = {
                    Text("У вас установлена последняя версия")
                })
            }
            // Navigation is just a write to currentScreen, which goes out through onScreenChange;
            // the caller then recomposes this function with the new screen.
            when (currentScreen.value) {
                Screen.Home -> {
                    PremiumHomeScreen(
                        viewModel = viewModel,
                        onConnect = { viewModel.connect() },
                        onDisconnect = { viewModel.disconnect() },
                        onOpenSettings = { currentScreen.value = Screen.Settings },
                        onOpenNotifications = { currentScreen.value = Screen.Notifications },
                        onOpenAccount = { currentScreen.value = Screen.Account },
                        onOpenSupport = {}
                    )
                }
                Screen.Settings -> {
                    // The version shown comes from a JVM system property and becomes an empty
                    // string when that property is unset.
                    val appVersion = System.getProperty("jpackage.app-version") ?: ""
                    // This logout goes only through the view model, while the account screen's
                    // logout below also clears the local login flag.
                    PremiumSettingsScreen(
                        viewModel = viewModel,
                        onBack = { currentScreen.value = Screen.Home },
                        onLogout = { viewModel.logout() },
                        appVersion = appVersion,
                        onExportLogs = onExportLogs
                    )
                }
                Screen.Notifications -> {
                    NotificationCenterScreen(
                        viewModel = viewModel,
                        onBack = { currentScreen.value = Screen.Home }
                    )
                }
                Screen.Account -> {
                    // Logging out here calls the repository, then sets isLoggedIn to false, which
                    // swaps the whole branch back to LoginScreen and resets navigation to Home.
                    PremiumAccountScreen(
                        viewModel = viewModel,
                        onBack = { currentScreen.value = Screen.Home },
                        onLogout = {
                            appRepository.logout()
                            isLoggedIn.value = false
                            currentScreen.value = Screen.Home
                        }
                    )
                }
                else -> {}
            }
        }
    }
}

/**
 * Hands the caller's values to MainScreenContent as MutableState objects whose writes go back
 * through the caller's callbacks.
 */
private class CallbackState<T>(private val current: T, private val onChange: (T) -> Unit) : MutableState<T> {
    /**
     * Reads always return the value given at construction, even right after a write; the written
     * value shows only once the caller recomposes with it.
     */
    override var value: T
        get() = current
        set(newValue) = onChange(newValue)

    /**
     * Destructuring yields the current value and the change callback, following the MutableState
     * contract.
     */
    override fun component1(): T = current
    override fun component2(): (T) -> Unit = onChange
}

@Composable
fun mainAppContent(
    loginViewModel: SharedLoginViewModel,
    viewModel: SharedHomeViewModel,
    currentScreen: Screen,
    onScreenChange: (Screen) -> Unit,
    onExportLogs: () -> Unit,
    isLoggedIn: Boolean,
    onLoggedInChange: (Boolean) -> Unit,
    trayState: TrayState,
    appRepository: AppRepository
) {
    // A fresh instance and fresh CallbackState wrappers are built on every composition, so the UI
    // always sees the caller's latest screen and login values.
    MainScreenContent(
        loginViewModel = loginViewModel,
        viewModel = viewModel,
        currentScreen = CallbackState(currentScreen, onScreenChange),
        onExportLogs = onExportLogs,
        isLoggedIn = CallbackState(isLoggedIn, onLoggedInChange),
        trayState = trayState,
        appRepository = appRepository
    )()
}
