package io.vless.client.core

/**
 * Bytes sent (uplink) and received (downlink) through the proxy outbound.
 */
data class TrafficStats(val uplink: Long = 0, val downlink: Long = 0)
