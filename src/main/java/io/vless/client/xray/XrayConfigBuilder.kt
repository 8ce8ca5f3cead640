/*
 * Turns a VLESS share link into an Xray JSON config. The link is parsed and checked, and its query
 * parameters are decoded into a map. The config gets a loopback SOCKS inbound, an optional TUN
 * inbound, the VLESS proxy outbound and a direct outbound. Its stats and metrics sections make the
 * proxy outbound's byte counters readable at METRICS_LISTEN, where XrayStatsService looks them up
 * under PROXY_TAG.
 */
package io.vless.client.xray

import java.net.URI
import java.net.URLDecoder
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Builds the Xray config from a VLESS link:
 * vless://uuid@host:port?type=..&security=..&sni=..#name
 */
object XrayConfigBuilder {
    const val METRICS_LISTEN = "127.0.0.1:10085"
    const val TUN_NAME = "xray0"

    /** Marked packets are the ones the kill switch lets out on the physical interface. */
    private const val OUTBOUND_MARK = 255

    fun build(vlessLink: String, socksPort: Int, tunMode: Boolean): String {
        // URI throws on malformed text; require then rejects other schemes, a missing or empty
        // user id, a missing host, or a link without an explicit port, with an
        // IllegalArgumentException.
        val uri = URI(vlessLink.trim())
        require(uri.scheme.equals("vless", ignoreCase = true) && !uri.userInfo.isNullOrEmpty() &&
            uri.host != null && uri.port > 0) { "Некорректная ссылка VLESS" }
        // Keys stay raw and values are URL-decoded; parts without = are dropped and a repeated key
        // keeps its last value, so type=ws&sni=a.b&x gives {type=ws, sni=a.b}.
        val params = uri.rawQuery.orEmpty().split("&").filter { it.contains("=") }.associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8)
        }
        val security = params["security"] ?: "none"

        return buildJsonObject {
            putJsonObject("log") { put("loglevel", "warning") }
            // The empty stats object, together with the outbound uplink and downlink policy,
            // switches on the per-outbound counters that parseStats reads.
            putJsonObject("stats") {}
            putJsonObject("metrics") { put("tag", "metrics"); put("listen", METRICS_LISTEN) }
            putJsonObject("policy") {
                putJsonObject("system") {
                    put("statsOutboundUplink", true)
                    put("statsOutboundDownlink", true)
                }
            }
            putJsonArray("inbounds") {
                addJsonObject {
                    put("tag", "socks-in")
                    put("listen", "127.0.0.1")
                    put("port", socksPort)
                    put("protocol", "socks")
                    putJsonObject("settings") { put("udp", true) }
                }
                if (tunMode) {
                    addJsonObject {
                        put("tag", "tun-in")
                        put("protocol", "tun")
                        putJsonObject("settings") { put("name", TUN_NAME); put("MTU", 1500) }
                    }
                }
            }
            putJsonArray("outbounds") {
                addJsonObject {
                    // This is the first outbound, so with no routing section Xray sends all
                    // inbound traffic, SOCKS and TUN alike, through it.
                    put("tag", XrayStatsService.PROXY_TAG)
                    put("protocol", "vless")
                    putJsonObject("settings") {
                        putJsonArray("vnext") {
                            addJsonObject {
                                put("address", uri.host)
                                put("port", uri.port)
                                putJsonArray("users") {
                                    addJsonObject {
                                        put("id", uri.userInfo)
                                        put("encryption", "none")
                                        params["flow"]?.let { put("flow", it) }
                                    }
                                }
                            }
                        }
                    }
                    putJsonObject("streamSettings") {
                        put("network", params["type"] ?: "tcp")
                        put("security", security)
                        // serverName is written only for tls or reality, under tlsSettings or
                        // realitySettings to match the security value.
                        params["sni"]?.takeIf { security == "tls" || security == "reality" }?.let { sni ->
                            putJsonObject("${security}Settings") { put("serverName", sni) }
                        }
                        // Only in TUN mode do the proxy's own connections carry OUTBOUND_MARK.
                        if (tunMode) putJsonObject("sockopt") { put("mark", OUTBOUND_MARK) }
                    }
                }
                addJsonObject { put("tag", "direct"); put("protocol", "freedom") }
            }
        }.toString()
    }
}
