/*
 * Test helpers. TestBackend runs the Python API server as a child process on a free port and hands
 * out repositories pointed at it. TestApp wires the app's services over such a repository, and
 * eventually polls for the results of background work. start blocks until the port accepts
 * connections.
 */
import io.vless.client.core.LinuxDeviceInfoProvider
import io.vless.client.core.LinuxSettingsStorage
import io.vless.client.core.LinuxTokenStorage
import io.vless.client.core.LinuxVpnService
import io.vless.client.data.repository.AppRepository
import io.vless.client.data.repository.SettingsRepository
import io.vless.client.ui.viewmodel.SharedHomeViewModel
import io.vless.client.utils.PortUtils
import java.io.File
import java.net.Socket
import java.nio.file.Files
import kotlinx.coroutines.runBlocking

/**
 * Runs the backend stand-in (stubs/api_server.py) on a free port, with its own releases folder.
 */
class TestBackend : AutoCloseable {
    /**
     * The first free loopback port from 18500 upward.
     */
    val port = PortUtils.findAvailablePort(18500)
    val url = "http://localhost:$port"
    val releases: File = Files.createTempDirectory("releases").toFile()
    private var process: Process? = null

    init {
        start()
    }

    fun start() {
        process = ProcessBuilder("python3", "stubs/api_server.py", "--port", "$port", "--releases", releases.path)
            .redirectErrorStream(true)
            .redirectOutput(File("target/api_server.log"))
            .start()
        // Tries a TCP connect every 100 ms for up to ten seconds; the first accepted connection
        // means the server is listening.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
            Thread.sleep(100)
        }
        error("backend stand-in did not start")
    }

    /** A restart forgets every issued token. */
    fun restart() {
        close()
        start()
    }

    /**
     * Each call builds a new repository, but all of them read the same LinuxTokenStorage, so after
     * signIn the next repository starts logged in.
     */
    fun repository() = AppRepository(LinuxTokenStorage(), LinuxDeviceInfoProvider(), url)

    fun signIn() = runBlocking { repository().login(EMAIL, PASSWORD) }

    override fun close() {
        process?.destroy()
        // Waits for the exit so the old process is gone before a following start reuses the port.
        process?.waitFor()
    }

    companion object {
        const val EMAIL = "demo@example.com"
        const val PASSWORD = "demo12345"
    }
}

/**
 * The settings, VPN service and home view model over [repository], wired as Main wires them.
 */
class TestApp(val repository: AppRepository) {
    val settings = SettingsRepository(LinuxSettingsStorage())
    val vpnService = LinuxVpnService(repository, settings)
    val viewModel = SharedHomeViewModel(repository, vpnService, settings)

    init {
        // The service's TUN fallback calls back into the view model to switch to proxy mode.
        vpnService.setTunFallbackCallback { viewModel.fallbackToProxy() }
    }
}

/**
 * Polls until [value] gives a non-null result, for work that finishes on other threads.
 */
fun <T : Any> eventually(timeoutMs: Long = 15_000, value: () -> T?): T {
    // Polls every 100 ms and returns the first non-null value; it throws an AssertionError once
    // the timeout passes.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
        value()?.let { return it }
        Thread.sleep(100)
    }
    throw AssertionError("condition not met within ${timeoutMs}ms")
}
