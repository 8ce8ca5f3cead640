/*
 * Keeps stats, a StateFlow of the proxy outbound's uplink and downlink byte totals, up to date by
 * fetching Xray's metrics JSON over HTTP at a fixed interval. startPolling owns a single coroutine
 * on a private IO scope. stopPolling cancels that coroutine, and cleanup also cancels the scope,
 * after which no further polling can start.
 */
package io.vless.client.xray

import io.github.aakira.napier.Napier
import io.vless.client.core.TrafficStats
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * Polls Xray's metrics endpoint (/debug/vars) and publishes the proxy outbound's byte counters.
 */
class XrayStatsService(private val host: String, private val port: Int) {
    private val _stats = MutableStateFlow(TrafficStats())
    val stats: StateFlow<TrafficStats> = _stats.asStateFlow()

    /**
     * SupervisorJob keeps one failed child from cancelling the scope for later polls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build()
    private var pollingJob: Job? = null

    /**
     * Cancels any running loop first, so only one poller writes stats; email appears only in the
     * log line.
     */
    fun startPolling(intervalMs: Long, email: String?) {
        stopPolling()
        Napier.d("XrayStatsService: polling $host:$port every ${intervalMs}ms for $email")
        pollingJob = scope.launch {
            while (isActive) {
                try {
                    // If a fetch or parse fails, the previously published stats stay in place.
                    _stats.value = parseStats(fetchVars())
                } catch (e: Exception) {
                    // Xray may not be listening yet; the next poll tries again
                    Napier.v("XrayStatsService: poll failed: ${e.message}")
                }
                // delay is also the point where cancellation from stopPolling ends the loop.
                delay(intervalMs)
            }
        }
    }

    fun stopPolling() {
        pollingJob?.cancel()
        pollingJob = null
    }

    fun cleanup() {
        stopPolling()
        scope.cancel()
    }

    private fun fetchVars(): String {
        // Connect and response timeouts of two seconds keep a silent endpoint from stalling the
        // loop for long before the next attempt.
        val request = HttpRequest.newBuilder(URI.create("http://$host:$port/debug/vars"))
            .timeout(Duration.ofSeconds(2))
            .build()
        return client.send(request, HttpResponse.BodyHandlers.ofString()).body()
    }

    companion object {
        const val PROXY_TAG = "proxy"

        /**
         * Reads stats.outbound.proxy.{uplink,downlink}; missing counters count as zero.
         */
        fun parseStats(vars: String): TrafficStats {
            // Any missing level returns TrafficStats() unchanged, and a missing counter reads as
            // 0, so {"stats":{"outbound":{"proxy":{"uplink":10}}}} gives uplink 10 and downlink 0.
            // A value that is not an object throws, and the polling loop catches it.
            val proxy = Json.parseToJsonElement(vars).jsonObject["stats"]?.jsonObject
                ?.get("outbound")?.jsonObject?.get(PROXY_TAG)?.jsonObject
                ?: return TrafficStats()
            return TrafficStats(
                uplink = proxy["uplink"]?.jsonPrimitive?.long ?: 0,
                downlink = proxy["downlink"]?.jsonPrimitive?.long ?: 0
            )
        }
    }
}
