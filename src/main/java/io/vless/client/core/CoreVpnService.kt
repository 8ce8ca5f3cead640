/*
 * Defines what the view model needs from a platform VPN backend: start in TUN or proxy mode, stop,
 * report running state and traffic, and find a free local port.
 */
package io.vless.client.core

import kotlinx.coroutines.flow.Flow

/**
 * Platform VPN service that runs Xray with a config built by the client.
 */
interface CoreVpnService {
    fun supportsTun(): Boolean
    fun startVpn(config: String, userEmail: String?, socksPort: Int, allLinks: Map<String, String>?)
    fun startProxy(config: String, socksPort: Int, allLinks: Map<String, String>?)
    fun stopVpn()
    fun isRunning(): Boolean
    fun getStatsFlow(): Flow<TrafficStats>?
    fun findFreePort(basePort: Int): Int
    fun getPlatform(): String
}
