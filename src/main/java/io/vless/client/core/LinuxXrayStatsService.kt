package io.vless.client.core

import io.vless.client.xray.XrayStatsService
import kotlinx.coroutines.flow.StateFlow

class LinuxXrayStatsService {
    private val delegate = XrayStatsService("127.0.0.1", 10085)
    val stats: StateFlow<TrafficStats> = delegate.stats

    fun startPolling(intervalMs: Long = 1000, email: String? = null) = delegate.startPolling(intervalMs, email)
    fun stopPolling() = delegate.stopPolling()
    fun cleanup() = delegate.cleanup()
}
