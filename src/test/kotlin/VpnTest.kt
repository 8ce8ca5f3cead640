import com.sun.net.httpserver.HttpServer
import io.vless.client.core.LinuxSettingsStorage
import io.vless.client.data.repository.SettingsRepository
import io.vless.client.ui.viewmodel.ConnectionState
import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URI
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Starts a local web server that answers "hello", for requests sent through the SOCKS port.
 */
fun startWebServer(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    // Binding port 0 lets the system pick a free port, which is read back through address.port.
    // Every path answers 200 with the 5-byte body and a matching fixed length.
    createContext("/") { exchange ->
        val body = "hello".toByteArray()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
    start()
}

/**
 * Proxy.Type.SOCKS makes the URL connection reach the web server through the SOCKS port, and the
 * whole body is decoded as UTF-8.
 */
fun fetchThroughSocks(socksPort: Int, webPort: Int): String =
    URI("http://127.0.0.1:$webPort/").toURL()
        .openConnection(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort)))
        .getInputStream().use { it.readBytes().decodeToString() }

/** The Xray stand-in where LinuxVpnService looks for Xray. */
fun installXrayStandIn() {
    val bin = File(System.getProperty("user.home"), ".vless-client/bin").apply { mkdirs() }
    File("stubs/xray").copyTo(File(bin, "xray"), overwrite = true).setExecutable(true)
}

class VpnTest {
    /**
     * Returns true once a connection to the port fails, and null while the port still accepts.
     * This matches the null-until-ready form of the other eventually blocks.
     */
    private fun closed(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isFailure.takeIf { it }

    @Test
    fun `proxy mode connects through Xray, counts traffic, disconnects and cleans up on exit`() {
        installXrayStandIn()
        val web = startWebServer()
        TestBackend().use { backend ->
            backend.signIn()
            val app = TestApp(backend.repository())
            val viewModel = app.viewModel
            // Never TUN mode on this machine's own network; the switch is saved for the next start
            viewModel.setTunModeEnabled(false)
            // A fresh SettingsRepository over LinuxSettingsStorage shows that the value was
            // stored, not just held by the view model.
            assertFalse(SettingsRepository(LinuxSettingsStorage()).getTunModeEnabled())

            viewModel.connect()
            val connected = eventually { viewModel.connectionState.value as? ConnectionState.Connected }
            assertFalse(connected.tunMode)
            assertEquals("hello", fetchThroughSocks(connected.socksPort, web.address.port))
            // takeIf keeps the result null until both counters have moved. Downlink must then
            // cover at least the 5 bytes of hello.
            val stats = eventually { viewModel.trafficStats.value.takeIf { it.uplink > 0 && it.downlink > 0 } }
            assertTrue(stats.downlink >= "hello".length)

            viewModel.disconnect()
            eventually { viewModel.connectionState.value as? ConnectionState.Disconnected }
            assertFalse(app.vpnService.isRunning())
            eventually { closed(connected.socksPort) }

            // The exit path: cleanup() ends a running Xray
            viewModel.connect()
            val again = eventually { viewModel.connectionState.value as? ConnectionState.Connected }
            // This skips disconnect, so cleanup alone must stop the second Xray.
            app.vpnService.cleanup()
            eventually { closed(again.socksPort) }
        }
        web.stop(0)
    }

    @Test
    fun `without a working Xray the connection ends in an error`() {
        val xray = File(System.getProperty("user.home"), ".vless-client/bin/xray")
        xray.delete()
        TestBackend().use { backend ->
            backend.signIn()
            val viewModel = TestApp(backend.repository()).viewModel
            viewModel.setTunModeEnabled(false)
            viewModel.connect()
            val error = eventually(30_000) { viewModel.connectionState.value as? ConnectionState.Error }
            assertEquals("Xray не запустился", error.message)
        }
    }
}
