/*
 * These tests parse XrayConfigBuilder.build output into a JSON tree and read single fields with a
 * dotted-path helper. They compare the TUN and proxy variants built from one link, and check that
 * malformed links are refused.
 */
import io.vless.client.xray.XrayConfigBuilder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class XrayConfigTest {
    private val userId = "3f1c2b9e-7a4d-4e21-9b7f-2d6a8c5e1f04"
    /**
     * Each part of this link reappears at a JSON path checked below: the user id, the host, port
     * 8443, the ws transport, and tls with its sni.
     */
    private val link = "vless://$userId@vpn.example.com:8443?type=ws&security=tls&sni=cdn.example.com#Test"

    private fun config(tunMode: Boolean) = Json.parseToJsonElement(XrayConfigBuilder.build(link, 10810, tunMode))

    /** Follows object keys and array indices; null where the path ends early. */
    private fun JsonElement.at(path: String): String? = path.split(".").fold(this as JsonElement?) { node, key ->
        val index = key.toIntOrNull()
        if (index != null) node?.jsonArray?.getOrNull(index) else node?.jsonObject?.get(key)
    }?.jsonPrimitive?.content

    @Test
    fun `the config carries the link, and the TUN inbound and mark only in TUN mode`() {
        val tun = config(tunMode = true)
        assertEquals("10810", tun.at("inbounds.0.port"))
        assertEquals("xray0", tun.at("inbounds.1.settings.name"))
        assertEquals("proxy", tun.at("outbounds.0.tag"))
        assertEquals("vpn.example.com", tun.at("outbounds.0.settings.vnext.0.address"))
        assertEquals("8443", tun.at("outbounds.0.settings.vnext.0.port"))
        assertEquals(userId, tun.at("outbounds.0.settings.vnext.0.users.0.id"))
        assertEquals("ws", tun.at("outbounds.0.streamSettings.network"))
        assertEquals("cdn.example.com", tun.at("outbounds.0.streamSettings.tlsSettings.serverName"))
        assertEquals("255", tun.at("outbounds.0.streamSettings.sockopt.mark"))
        assertEquals("127.0.0.1:10085", tun.at("metrics.listen"))

        val plain = config(tunMode = false)
        // Without TUN mode inbounds has no element 1, so the walk ends early and returns null.
        assertNull(plain.at("inbounds.1.protocol"))
        assertNull(plain.at("outbounds.0.streamSettings.sockopt.mark"))
    }

    @Test
    fun `a link that is not a VLESS link with a user id is refused`() {
        assertThrows<IllegalArgumentException> { XrayConfigBuilder.build("vmess://$userId@host:443", 10808, false) }
        // The first link has the wrong scheme, and the second has no user id before the host.
        assertThrows<IllegalArgumentException> { XrayConfigBuilder.build("vless://host:443?type=tcp", 10808, false) }
    }
}
