/*
 * Holds the home-side state as StateFlows and drives the VPN connection. connect fetches the
 * account if needed, builds a config for the first server with XrayConfigBuilder and starts the
 * service. It then polls until the local SOCKS port answers or a timeout stops everything. The
 * connection parameters are kept so that fallbackToProxy can restart the same server without TUN.
 * All work runs in one SupervisorJob scope, so one failed coroutine does not cancel the others.
 */
package io.vless.client.ui.viewmodel

import io.github.aakira.napier.Napier
import io.vless.client.core.CoreVpnService
import io.vless.client.core.TrafficStats
import io.vless.client.data.repository.Account
import io.vless.client.data.repository.AppNotification
import io.vless.client.data.repository.AppRepository
import io.vless.client.data.repository.SettingsRepository
import io.vless.client.shared.update.UpdateInfo
import io.vless.client.xray.XrayConfigBuilder
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

sealed class ConnectionState {
    data object Disconnected : ConnectionState()
    data object Connecting : ConnectionState()
    data class Connected(val socksPort: Int, val tunMode: Boolean) : ConnectionState()
    data class Error(val message: String) : ConnectionState()
}

class SharedHomeViewModel(
    private val appRepository: AppRepository,
    private val vpnService: CoreVpnService,
    private val settingsRepository: SettingsRepository
) {
    /**
     * Nothing in this class cancels the scope, so the eager stats collection below runs for the
     * object's whole life.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    /**
     * Collected eagerly from construction, so the value keeps the latest stats even when no screen
     * observes it; a service with no stats flow stays at zero.
     */
    val trafficStats: StateFlow<TrafficStats> =
        (vpnService.getStatsFlow() ?: emptyFlow()).stateIn(scope, SharingStarted.Eagerly, TrafficStats())

    private val _account = MutableStateFlow<Account?>(null)
    val account: StateFlow<Account?> = _account.asStateFlow()

    private val _notifications = MutableStateFlow<List<AppNotification>>(emptyList())
    val notifications: StateFlow<List<AppNotification>> = _notifications.asStateFlow()

    /** Why the last account or notifications load failed, shown on those screens. */
    private val _loadError = MutableStateFlow<String?>(null)
    val loadError: StateFlow<String?> = _loadError.asStateFlow()

    private val _tunModeEnabled = MutableStateFlow(settingsRepository.getTunModeEnabled())
    val tunModeEnabled: StateFlow<Boolean> = _tunModeEnabled.asStateFlow()

    private val _updateInfo = MutableStateFlow<UpdateInfo?>(null)
    val updateInfo: StateFlow<UpdateInfo?> = _updateInfo.asStateFlow()

    private val _updateCheckStatus = MutableStateFlow<UpdateCheckStatus?>(null)
    val updateCheckStatus: StateFlow<UpdateCheckStatus?> = _updateCheckStatus.asStateFlow()

    /** The connection being made or held, kept so the TUN fallback can restart it. */
    private data class Connection(val link: String, val socksPort: Int, val links: Map<String, String>, val tunMode: Boolean)

    /**
     * Volatile so that writes from the scope's coroutines are visible to fallbackToProxy on
     * whatever thread calls it.
     */
    @Volatile
    private var connection: Connection? = null
    private var connectJob: Job? = null

    init {
        // A stored session opens Home directly, so its data is loaded now
        if (appRepository.isLoggedIn.value) onLoggedIn()
    }

    fun onLoggedIn() {
        loadAccount()
        loadNotifications()
    }

    fun loadAccount() {
        load { _account.value = appRepository.getAccount() }
    }

    fun loadNotifications() {
        load { _notifications.value = appRepository.getNotifications() }
    }

    /**
     * Any success clears loadError, whichever load set it, so a notifications load can hide an
     * earlier account error.
     */
    private fun load(block: suspend () -> Unit) {
        scope.launch {
            try {
                block()
                _loadError.value = null
            } catch (e: Exception) {
                Napier.w("SharedHomeViewModel: load failed: ${e.message}")
                _loadError.value = e.message
            }
        }
    }

    fun connect() {
        val state = _connectionState.value
        // Returns at once while a start or connection is active, so a double click starts only one
        // connection; Error and Disconnected allow a retry.
        if (state is ConnectionState.Connecting || state is ConnectionState.Connected) return
        _connectionState.value = ConnectionState.Connecting
        connectJob = scope.launch {
            try {
                // Uses the cached account when present, otherwise fetches and caches it; a 401
                // here also signs the user out through AppRepository.
                val account = _account.value ?: appRepository.getAccount().also { _account.value = it }
                val link = account.servers.firstOrNull()?.link ?: throw IllegalStateException("Нет доступных серверов")
                val socksPort = vpnService.findFreePort(SOCKS_BASE_PORT)
                // TUN needs both the user's setting and the service's support; otherwise the
                // config and the state use proxy mode.
                val tunMode = settingsRepository.getTunModeEnabled() && vpnService.supportsTun()
                // Maps server name to link; for servers that share a name, only the last link is
                // kept.
                val links = account.servers.associate { it.name to it.link }
                val config = XrayConfigBuilder.build(link, socksPort, tunMode)
                // Stored before startVpn, so a fallback triggered during the start already finds
                // the connection.
                connection = Connection(link, socksPort, links, tunMode)
                Napier.i("SharedHomeViewModel: connecting, tunMode=$tunMode, socksPort=$socksPort")
                vpnService.startVpn(config, account.email, socksPort, links)
                awaitConnected(socksPort)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                connection = null
                _connectionState.value = ConnectionState.Error(e.message ?: "Ошибка подключения")
            }
        }
    }

    /**
     * Called by the VPN service when TUN mode can't be had: the same connection is restarted as a
     * plain proxy, with a config without the TUN inbound.
     */
    fun fallbackToProxy() {
        // Does nothing once disconnect or a failed start has cleared connection.
        val current = connection ?: return
        Napier.w("SharedHomeViewModel: TUN unavailable, restarting in proxy mode")
        connection = current.copy(tunMode = false)
        val config = XrayConfigBuilder.build(current.link, current.socksPort, tunMode = false)
        vpnService.startProxy(config, current.socksPort, current.links)
        // While still Connecting the state is left alone, and awaitConnected later reads tunMode
        // false from the updated connection.
        if (_connectionState.value is ConnectionState.Connected) {
            _connectionState.value = ConnectionState.Connected(current.socksPort, tunMode = false)
        }
    }

    /**
     * Polls every 250 ms for up to 15 s and needs both a running service and a TCP connect to the
     * SOCKS port; a service that runs but never opens the port ends in the timeout branch.
     */
    private suspend fun awaitConnected(socksPort: Int) {
        val deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            if (vpnService.isRunning() && portAnswers(socksPort)) {
                _connectionState.value = ConnectionState.Connected(socksPort, connection?.tunMode == true)
                return
            }
            delay(250)
        }
        // On timeout the saved connection is dropped and the service stopped, so a late fallback
        // has nothing to restart.
        connection = null
        vpnService.stopVpn()
        _connectionState.value = ConnectionState.Error("Xray не запустился")
    }

    /**
     * A connect that succeeds within 500 ms counts as answering; the socket is closed at once, and
     * any exception means not ready.
     */
    private fun portAnswers(port: Int): Boolean = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 500) }
        true
    } catch (e: Exception) {
        false
    }

    fun disconnect() {
        // connection is cleared right away, so a fallback that arrives during the stop does
        // nothing; Disconnected is set only after stopVpn returns.
        connectJob?.cancel()
        connection = null
        scope.launch {
            vpnService.stopVpn()
            _connectionState.value = ConnectionState.Disconnected
        }
    }

    fun setTunModeEnabled(enabled: Boolean) {
        settingsRepository.setTunModeEnabled(enabled)
        _tunModeEnabled.value = enabled
    }

    fun checkUpdatesManual(platform: String, arch: String, version: String) {
        scope.launch {
            // Every outcome ends in a status for the UI; updateInfo keeps the last release found,
            // even after resetUpdateCheckStatus.
            _updateCheckStatus.value = try {
                val info = appRepository.checkForUpdates(platform, arch, version)
                if (info != null) {
                    _updateInfo.value = info
                    UpdateCheckStatus.UpdateAvailable(info)
                } else {
                    UpdateCheckStatus.NoUpdate
                }
            } catch (e: Exception) {
                UpdateCheckStatus.Error(e.message ?: "Ошибка проверки обновлений")
            }
        }
    }

    fun resetUpdateCheckStatus() {
        _updateCheckStatus.value = null
    }

    /**
     * The VPN stop inside disconnect is launched, so it may finish after the session and cached
     * data are already cleared.
     */
    fun logout() {
        disconnect()
        appRepository.logout()
        _account.value = null
        _notifications.value = emptyList()
    }

    private companion object {
        const val SOCKS_BASE_PORT = 10808
        const val CONNECT_TIMEOUT_MS = 15_000L
    }
}
