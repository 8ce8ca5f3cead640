/*
 * A standalone program run once per scenario. It signs in to the test backend and connects with
 * TUN mode on, then checks the firewall tables, the routes and the resulting connection mode. It
 * proves that traffic passes through the SOCKS port, then disconnects and checks that the tables
 * and the xray0 link are gone. It reports through its exit code: 0 after printing the pass line, 1
 * on any uncaught exception.
 */
import io.vless.client.ui.viewmodel.ConnectionState
import io.vless.client.utils.PortUtils
import kotlin.system.exitProcess

/**
 * Returns the command's combined stdout and stderr, read until the process closes them.
 */
private fun run(vararg command: String): String =
    ProcessBuilder(*command).redirectErrorStream(true).start().inputStream.bufferedReader().readText()

/**
 * Runs only inside a network namespace of its own (TunTest starts it there): connects with TUN
 * mode on, wired as Main wires it. "tun" and "tun-slow-prompt": the namespace has a default route;
 * "no-route": none; "unreachable": a default route, but the connectivity check finds nothing;
 * "nft-refused": a default route, but the firewall rules can't be set.
 */
fun main(args: Array<String>) {
    Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace(); exitProcess(1) }
    installXrayStandIn()
    val web = startWebServer()
    // The connectivity check reaches this server instead of the outside world
    val checkPort = if (args[0] == "unreachable") PortUtils.findAvailablePort(19000) else web.address.port
    System.setProperty("vless.tun.check.host", "127.0.0.1")
    System.setProperty("vless.tun.check.port", "$checkPort")
    TestBackend().use { backend ->
        backend.signIn()
        val viewModel = TestApp(backend.repository()).viewModel
        viewModel.setTunModeEnabled(true)
        viewModel.connect()

        // The tun scenarios expect TUN mode to hold; the others expect a fallback to a proxy-only
        // connection.
        val connected = if (args[0].startsWith("tun")) {
            eventually { run("nft", "list", "tables").takeIf { "vless_killswitch" in it && "vless_dns" in it } }
            check("0.0.0.0/1 dev xray0" in run("ip", "route")) { run("ip", "route") }
            // Past the connectivity check, TUN mode holds
            Thread.sleep(3000)
            (viewModel.connectionState.value as ConnectionState.Connected).also { check(it.tunMode) }
        } else {
            eventually { (viewModel.connectionState.value as? ConnectionState.Connected)?.takeIf { !it.tunMode } }
        }
        eventually { runCatching { fetchThroughSocks(connected.socksPort, web.address.port) }.getOrNull() }

        viewModel.disconnect()
        eventually { viewModel.connectionState.value as? ConnectionState.Disconnected }
        // Disconnecting must remove every vless_ table and, shortly after, the xray0 link.
        check("vless_" !in run("nft", "list", "tables")) { run("nft", "list", "tables") }
        eventually { ("xray0" !in run("ip", "link")).takeIf { it } }
    }
    web.stop(0)
    println("scenario ${args[0]} passed")
    exitProcess(0)
}
