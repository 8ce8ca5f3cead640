package io.vless.client.core

import io.github.aakira.napier.Napier
import io.vless.client.data.repository.AppRepository
import io.vless.client.data.repository.SettingsRepository
import io.vless.client.utils.PortUtils
import java.io.File
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Linux VPN service using Xray-core as a subprocess.
 * Manages the Xray binary lifecycle and configuration.
 */
class LinuxVpnService(
    private val appRepository: AppRepository? = null,
    private val settingsRepository: SettingsRepository? = null
) : CoreVpnService {
    @Volatile
    private var xrayProcess: Process? = null
    // Set when Xray was started through pkexec: it then runs as root, out of the app's reach
    @Volatile
    private var xrayAsRoot = false
    private val scope = CoroutineScope(Dispatchers.IO)
    private val statsService = LinuxXrayStatsService()

    // TUN hardening state
    private var currentPhysNetInfo: LinuxNetworkInfo? = null
    private val pinnedRouteIps = mutableSetOf<String>()
    private var onTunFallback: (() -> Unit)? = null
    private var tunHardeningEnabled = false

    // Linux app directory: ~/.vless-client/
    private val appDir: File by lazy {
        val home = System.getProperty("user.home")
        val dir = File(home, ".vless-client")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        Napier.d("LinuxVpnService: appDir is ${dir.absolutePath}")
        dir
    }

    override fun supportsTun(): Boolean = true

    /**
     * The hook runs at JVM exit, so cleanup may launch pkexec and ip/nft commands while shutting
     * down.
     */
    init {
        // Ensure resources are released on process exit
        Runtime.getRuntime().addShutdownHook(Thread {
            Napier.i("App shutdown detected, cleaning up VPN state...")
            try {
                // Full cleanup including TUN devices and routes
                cleanupTunHardening()
                stopXray(forcibly = true)
            } catch (e: Exception) {
                // Ignore errors during shutdown
            }
        })
    }

    fun setTunFallbackCallback(callback: () -> Unit) {
        this.onTunFallback = callback
    }

    override fun startVpn(config: String, userEmail: String?, socksPort: Int, allLinks: Map<String, String>?) {
        scope.launch {
            try {
                // With no settings repository, TUN mode is on.
                val enableTun = settingsRepository?.getTunModeEnabled() ?: true
                startCore(config, socksPort, enableTun)
                // Runs after any normal return from startCore, including a TUN fallback.
                statsService.startPolling(1000L, userEmail)
            } catch (e: Exception) {
                e.printStackTrace()
                Napier.e("Failed to start VPN: ${e.message}", e)
                // Also undoes any hardening that was partly applied.
                stopVpn()
            }
        }
    }

    override fun startProxy(config: String, socksPort: Int, allLinks: Map<String, String>?) {
        scope.launch {
            try {
                startCore(config, socksPort, false)
            } catch (e: Exception) {
                e.printStackTrace()
                stopVpn()
            }
        }
    }

    private suspend fun startCore(config: String, socksPort: Int, enableTun: Boolean = true) {
        Napier.d("LinuxVpnService: startCore called. enableTun=$enableTun")
        setupBinaries()

        // Step 1: Discover physical network info BEFORE starting Xray
        val physNetInfo = if (enableTun) {
            getPhysicalNetworkInfo()
        } else null

        // Xray is never started on this path. Only the fallback callback runs, and the method
        // returns normally.
        if (enableTun && physNetInfo == null) {
            Napier.e("Cannot enable TUN: Physical network info not available")
            Napier.w("Falling back to Proxy mode")
            notifyTunFallback()
            return
        }

        if (enableTun && physNetInfo != null) {
            Napier.i("Physical Network: IF=${physNetInfo.interfaceName}, IP=${physNetInfo.ipv4}, GW=${physNetInfo.gateway}")

            // Save for cleanup
            currentPhysNetInfo = physNetInfo
        }

        // Step 2: Pin upstream VLESS server routes through physical gateway
        if (enableTun && physNetInfo != null) {
            // Host routes for the servers go in before Xray and the TUN exist, so traffic to them
            // keeps using the physical gateway once the default route changes.
            pinUpstreamRoutes(config, physNetInfo.gateway)
        }

        // Step 3: Start Xray
        startXray(config, enableTun)

        // Step 4: Wait for SOCKS5 port
        val portReady = waitForPort(socksPort)
        // Xray started through pkexec has read its config by now, or is given up on
        if (enableTun) File(appDir, "config.json").delete()
        if (!portReady) {
            Napier.e("Xray failed to start on port $socksPort")
            // Removes any pinned routes. The exception then reaches the caller's catch, which
            // calls stopVpn.
            cleanupTunHardening()
            throw RuntimeException("Xray failed to start")
        }

        // Step 5: TUN mode hardening
        if (enableTun && physNetInfo != null) {
            try {
                // Wait for xray0 interface to be created by Xray
                val ifaceReady = waitForInterface("xray0")
                // Xray keeps running on this path and on the other fallback returns. Only the
                // hardening is undone.
                if (!ifaceReady) {
                    Napier.e("xray0 interface did not appear")
                    cleanupTunHardening()
                    notifyTunFallback()
                    return
                }

                // Setup TUN via tun_setup.sh
                setupTun()

                // Disable IPv6 on physical interface
                disableIpv6OnPhysical(physNetInfo.interfaceName)

                // Enable DNS Leak Prevention
                enableDnsLeakPrevention(physNetInfo.interfaceName)

                // Enable Kill Switch
                enableKillSwitch(physNetInfo.interfaceName)

                tunHardeningEnabled = true

                // Verify connectivity before declaring success
                delay(1500)
                val connectivityOk = verifyTunConnectivity()
                if (!connectivityOk) {
                    Napier.w("TUN connectivity verification failed, initiating fallback")
                    cleanupTunHardening()
                    notifyTunFallback()
                    return
                }

                Napier.i("TUN mode successfully established with full hardening")
            } catch (e: Exception) {
                Napier.e("TUN setup failed: ${e.message}", e)
                cleanupTunHardening()
                notifyTunFallback()
            }
        }
    }

    override fun stopVpn() {
        try {
            Napier.i("Stopping VPN...")
            cleanupTunHardening()
            statsService.stopPolling()
            // Normal termination here; cleanup() and the shutdown hook stop it forcibly instead.
            stopXray(forcibly = false)
            xrayProcess = null
            Napier.i("VPN stopped")
        } catch (e: Exception) {
            Napier.e("Error stopping VPN: ${e.message}", e)
        }
    }

    fun cleanup() {
        Napier.d("Cleanup: Full exit cleanup starting...")
        // 1. Cleanup security rules (DNS Leak Prevention, IPv6 Block, Kill Switch)
        try {
            cleanupTunHardening()
        } catch (e: Exception) {
            Napier.w("Cleanup: TUN hardening cleanup failed: ${e.message}")
        }
        // 2. Stop Xray process
        try {
            stopXray(forcibly = true)
            xrayProcess = null
        } catch (e: Exception) {
            // ignore
        }
        Napier.d("Cleanup: Full exit cleanup completed")
    }

    override fun isRunning(): Boolean {
        // False when no process was started or it has exited.
        return xrayProcess?.isAlive == true
    }

    override fun getStatsFlow(): Flow<TrafficStats>? {
        return statsService.stats
    }

    override fun findFreePort(basePort: Int): Int {
        return PortUtils.findAvailablePort(basePort)
    }

    override fun getPlatform(): String = "linux"

    // ========== Physical Network Discovery ==========

    /**
     * Discover the current physical default gateway, interface, and IPv4.
     * Must be called BEFORE TUN is set up, since once 0.0.0.0/0 points
     * to xray0, we can no longer identify the real upstream interface.
     */
    private fun getPhysicalNetworkInfo(): LinuxNetworkInfo? {
        try {
            // 1. Get default route
            val (routeCode, routeOut) = runCommandCapture(listOf("ip", "route", "show", "default"))
            if (routeCode != 0 || routeOut.isEmpty()) {
                Napier.w("Failed to get default route")
                return null
            }

            // Parse: "default via 192.168.1.1 dev eth0 proto dhcp src 192.168.1.100 metric 100"
            val parts = routeOut.trim().split("\\s+".toRegex())

            val viaIdx = parts.indexOf("via")
            val devIdx = parts.indexOf("dev")
            // A route without a gateway, such as "default dev ppp0", is rejected here.
            if (viaIdx < 0 || devIdx < 0) {
                Napier.w("Cannot parse default route: $routeOut")
                return null
            }

            val gateway = parts.getOrNull(viaIdx + 1) ?: return null
            val interfaceName = parts.getOrNull(devIdx + 1) ?: return null

            // Skip if the default route itself is already a VPN interface
            if (interfaceName.startsWith("wg") || interfaceName.contains("vless") ||
                interfaceName.contains("tun") || interfaceName == "xray0") {
                Napier.w("Default route is already a VPN interface: $interfaceName")
                return null
            }

            // 2. Get IPv4 of the physical interface
            val (ipCode, ipOut) = runCommandCapture(
                listOf("sh", "-c", "ip -4 addr show $interfaceName | grep 'inet ' | awk '{print \$2}' | cut -d'/' -f1 | head -1")
            )
            val ipv4 = if (ipCode == 0) ipOut.trim() else ""

            if (ipv4.isEmpty()) {
                Napier.w("Failed to get IPv4 for interface $interfaceName")
                return null
            }

            return LinuxNetworkInfo(interfaceName, ipv4, gateway)
        } catch (e: Exception) {
            Napier.e("Failed to discover physical network info", e)
            return null
        }
    }

    // ========== Upstream Route Pinning ==========

    /**
     * Extract VLESS server addresses from Xray config and pin them to the physical gateway.
     */
    private fun pinUpstreamRoutes(config: String, gateway: String) {
        Napier.i("Pinning upstream routes via gateway $gateway")
        val addresses = extractServerAddresses(config)
        Napier.d("Extracted ${addresses.size} upstream addresses from config")

        for (address in addresses) {
            try {
                // Resolve hostname to IP
                val ip = if (address.matches(Regex("^\\d+\\.\\d+\\.\\d+\\.\\d+$"))) {
                    address
                } else {
                    resolveToIp(address)
                }
                // The IP is recorded before "ip route add" runs, which throws on a nonzero exit, so
                // its deletion is still attempted later even when the add failed.
                if (ip != null && ip !in pinnedRouteIps) {
                    pinnedRouteIps.add(ip)
                    // Add host route via physical gateway
                    runCommand(listOf("ip", "route", "add", "$ip/32", "via", gateway))
                    Napier.d("Pinned route: $address -> $ip via $gateway")
                }
            } catch (e: Exception) {
                Napier.w("Failed to pin route for $address: ${e.message}")
            }
        }
    }

    /**
     * Remove all pinned upstream routes.
     */
    private fun unpinUpstreamRoutes() {
        Napier.i("Removing ${pinnedRouteIps.size} pinned upstream routes")
        for (ip in pinnedRouteIps) {
            try {
                runCommand(listOf("ip", "route", "del", "$ip/32"))
            } catch (e: Exception) {
                // Ignore
            }
        }
        pinnedRouteIps.clear()
    }

    private fun extractServerAddresses(config: String): Set<String> {
        val addresses = mutableSetOf<String>()
        try {
            // Parse JSON config for "address" fields
            val addressPattern = Regex("\"address\"\\s*:\\s*\"([^\"]+)\"")
            addressPattern.findAll(config).forEach { match ->
                val addr = match.groupValues[1]
                // Skip local/loopback addresses
                if (!addr.startsWith("127.") && addr != "localhost") {
                    addresses.add(addr)
                }
            }
        } catch (e: Exception) {
            Napier.w("Failed to extract server addresses: ${e.message}")
        }
        return addresses
    }

    private fun resolveToIp(host: String): String? {
        try {
            val addr = InetAddress.getByName(host)
            return addr.hostAddress
        } catch (e: Exception) {
            Napier.w("DNS resolution failed for $host: ${e.message}")
            return null
        }
    }

    // ========== DNS Leak Prevention ==========

    /**
     * Enable DNS Leak Prevention using nftables.
     * Blocks all DNS queries going out on the physical interface,
     * forcing DNS to go through xray0.
     */
    private fun enableDnsLeakPrevention(physicalInterface: String) {
        Napier.i("Enabling DNS Leak Prevention on $physicalInterface")
        try {
            // Ensure nft table exists
            runCommand(listOf("nft", "add", "table", "inet", "vless_dns"))
            runCommand(listOf(
                "nft", "add", "chain", "inet", "vless_dns", "output",
                "{ type filter hook output priority 0; policy accept; }"
            ))

            // Block outbound DNS on physical interface
            runCommand(listOf(
                "nft", "add", "rule", "inet", "vless_dns", "output",
                "oifname", "\"$physicalInterface\"",
                "udp", "dport", "53", "drop"
            ))
            runCommand(listOf(
                "nft", "add", "rule", "inet", "vless_dns", "output",
                "oifname", "\"$physicalInterface\"",
                "tcp", "dport", "53", "drop"
            ))

            Napier.d("DNS Leak Prevention enabled")
        } catch (e: Exception) {
            Napier.w("Failed to enable DNS Leak Prevention: ${e.message}")
            // TUN mode does not go on without it: startCore's catch falls back to proxy mode
            throw e
        }
    }

    private fun disableDnsLeakPrevention() {
        Napier.i("Disabling DNS Leak Prevention")
        try {
            runCommand(listOf("nft", "delete", "table", "inet", "vless_dns"))
        } catch (e: Exception) {
            // Ignore
        }
    }

    // ========== IPv6 Blocking ==========

    private fun disableIpv6OnPhysical(physicalInterface: String) {
        Napier.i("Disabling IPv6 on physical interface: $physicalInterface")
        try {
            // The interface name becomes part of the sysctl key, e.g.
            // net.ipv6.conf.eth0.disable_ipv6.
            runCommand(listOf("sysctl", "-w", "net.ipv6.conf.$physicalInterface.disable_ipv6=1"))
        } catch (e: Exception) {
            Napier.w("Failed to disable IPv6: ${e.message}")
        }
    }

    private fun enableIpv6OnPhysical(physicalInterface: String) {
        Napier.i("Restoring IPv6 on physical interface: $physicalInterface")
        try {
            runCommand(listOf("sysctl", "-w", "net.ipv6.conf.$physicalInterface.disable_ipv6=0"))
        } catch (e: Exception) {
            // Ignore
        }
    }

    // ========== Kill Switch ==========

    /**
     * Enable Kill Switch: block all non-VPN traffic on physical interface.
     * Allows xray0, loopback, and packets marked 255.
     */
    private fun enableKillSwitch(physicalInterface: String) {
        Napier.i("Enabling Kill Switch on $physicalInterface")
        try {
            // Ensure nft table exists with proper priority
            runCommand(listOf("nft", "add", "table", "inet", "vless_killswitch"))
            // This chain and the DNS chain both hook output at priority 0. A packet dropped by
            // either is dropped.
            runCommand(listOf(
                "nft", "add", "chain", "inet", "vless_killswitch", "output",
                "{ type filter hook output priority 0; policy accept; }"
            ))

            // Allow loopback
            runCommand(listOf(
                "nft", "add", "rule", "inet", "vless_killswitch", "output",
                "oifname", "\"lo\"", "accept"
            ))

            // Allow established/related
            runCommand(listOf(
                "nft", "add", "rule", "inet", "vless_killswitch", "output",
                "ct", "state", "established,related", "accept"
            ))

            // Allow xray0
            runCommand(listOf(
                "nft", "add", "rule", "inet", "vless_killswitch", "output",
                "oifname", "\"xray0\"", "accept"
            ))

            // Allow physical interface for marked packets
            runCommand(listOf(
                "nft", "add", "rule", "inet", "vless_killswitch", "output",
                "oifname", "\"$physicalInterface\"",
                "meta", "mark", "255",
                "accept"
            ))

            // Drop all other traffic on physical interface
            runCommand(listOf(
                "nft", "add", "rule", "inet", "vless_killswitch", "output",
                "oifname", "\"$physicalInterface\"",
                "drop"
            ))

            Napier.d("Kill Switch enabled")
        } catch (e: Exception) {
            Napier.w("Failed to enable Kill Switch: ${e.message}")
            // TUN mode does not go on without it: startCore's catch falls back to proxy mode
            throw e
        }
    }

    private fun disableKillSwitch() {
        Napier.i("Disabling Kill Switch")
        try {
            runCommand(listOf("nft", "delete", "table", "inet", "vless_killswitch"))
        } catch (e: Exception) {
            // Ignore
        }
    }

    // ========== TUN Setup & Verification ==========

    private fun setupTun() {
        val scriptPath = File(File(appDir, "bin"), "tun_setup.sh").absolutePath
        Napier.d("TUN Setup: running tun_setup.sh up")
        // A nonzero exit (for example, a refused pkexec prompt) throws, and startCore's catch
        // turns that into a fallback.
        val pb = ProcessBuilder("pkexec", scriptPath, "up")
        pb.inheritIO()
        val process = pb.start()
        val code = process.waitFor()
        if (code != 0) {
            throw RuntimeException("TUN setup script failed with exit code $code")
        }
    }

    private fun teardownTun() {
        val scriptPath = File(File(appDir, "bin"), "tun_setup.sh").absolutePath
        Napier.d("TUN Teardown: running tun_setup.sh down")
        try {
            val pb = ProcessBuilder("pkexec", scriptPath, "down")
            pb.inheritIO()
            val process = pb.start()
            // The exit code is not checked. Teardown is best-effort.
            process.waitFor()
        } catch (e: Exception) {
            Napier.w("TUN teardown failed: ${e.message}")
        }
    }

    /**
     * Verify TUN mode connectivity by trying to reach 1.1.1.1:443, or the address that the
     * vless.tun.check.host and vless.tun.check.port system properties name.
     */
    private fun verifyTunConnectivity(): Boolean {
        return try {
            val socket = Socket()
            // Connects through whatever route is current, with a 5000 ms timeout. Only a completed
            // TCP handshake counts as success.
            val checkHost = System.getProperty("vless.tun.check.host", "1.1.1.1")
            socket.connect(InetSocketAddress(checkHost, Integer.getInteger("vless.tun.check.port", 443)), 5000)
            socket.close()
            Napier.d("TUN connectivity verification passed")
            true
        } catch (e: Exception) {
            Napier.w("TUN connectivity verification failed: ${e.message}")
            false
        }
    }

    // ========== Cleanup ==========

    private fun cleanupTunHardening() {
        // Skips everything, including the pkexec teardown, when no TUN step ever ran. Fields are
        // reset at the end, so a second call also returns here.
        if (!tunHardeningEnabled && currentPhysNetInfo == null && pinnedRouteIps.isEmpty()) {
            return
        }
        Napier.i("Cleaning up TUN hardening...")
        disableKillSwitch()
        disableDnsLeakPrevention()
        // IPv6 is restored from the saved interface, so this must run before currentPhysNetInfo is
        // cleared below.
        currentPhysNetInfo?.let { info ->
            enableIpv6OnPhysical(info.interfaceName)
        }
        try {
            teardownTun()
        } catch (e: Exception) {
            // Ignore
        }
        // Leaves pinnedRouteIps empty, which together with the two resets below makes the
        // early-return condition true again.
        unpinUpstreamRoutes()
        currentPhysNetInfo = null
        tunHardeningEnabled = false
        Napier.d("TUN hardening cleanup complete")
    }

    private fun notifyTunFallback() {
        Napier.w("TUN mode failed, falling back to Proxy mode")
        onTunFallback?.invoke()
    }

    // ========== Xray Helpers ==========

    private fun setupBinaries() {
        val binDir = File(appDir, "bin")
        if (!binDir.exists()) binDir.mkdirs()

        val scriptName = "tun_setup.sh"
        val file = File(binDir, scriptName)
        val resourcePath = "scripts/$scriptName"

        // Looks under "scripts/" first, then at the resource root. If neither is found, any
        // existing copy on disk stays as it is.
        val stream = LinuxVpnService::class.java.classLoader.getResourceAsStream(resourcePath)
            ?: LinuxVpnService::class.java.classLoader.getResourceAsStream(scriptName)

        // Overwritten on every start, so the bundled script replaces older copies.
        stream?.let { input ->
            FileOutputStream(file).use { input.copyTo(it) }
            file.setExecutable(true)
        }

        // Copy GeoIP/GeoSite data files
        for (name in listOf("geosite.dat", "geoip.dat")) {
            val targetFile = File(appDir, name)
            // Geo files are copied only when absent, so existing files are never refreshed.
            if (!targetFile.exists()) {
                val dataStream = LinuxVpnService::class.java.classLoader.getResourceAsStream(name)
                dataStream?.let { input ->
                    FileOutputStream(targetFile).use { input.copyTo(it) }
                }
            }
        }
    }

    private fun startXray(config: String, needsRoot: Boolean = false) {
        // The old process is signalled but not waited for before the new one starts.
        stopXray(forcibly = false)

        val configFile = File(appDir, "config.json")
        configFile.writeText(config)

        val xrayBin = File(File(appDir, "bin"), "xray").absolutePath
        val command = if (needsRoot) {
            // The absolute path is used under pkexec. The relative path in the other branch
            // resolves against the working directory set below.
            listOf("pkexec", xrayBin, "run", "-c", configFile.absolutePath)
        } else {
            listOf(xrayBin, "run", "-c", "config.json")
        }

        val pb = ProcessBuilder(command)
        pb.directory(appDir)
        pb.environment()["XRAY_LOCATION_ASSET"] = appDir.absolutePath

        xrayProcess = pb.start()
        xrayAsRoot = needsRoot

        // Without pkexec the config exists on disk for about 2 s after launch; Xray has read it by
        // then. A newer launch in that time rewrote the file, and its own timer deletes it. Under
        // pkexec Xray reads it only once the prompt is answered, so startCore deletes it instead.
        val launched = xrayProcess
        if (!needsRoot) Thread {
            Thread.sleep(2000)
            if (xrayProcess.let { it == null || it === launched }) configFile.delete()
        }.start()

        // Draining both streams keeps the child from blocking on a full pipe buffer.
        scope.launch(Dispatchers.IO) {
            xrayProcess?.inputStream?.bufferedReader()?.forEachLine { line ->
                Napier.d("Xray: $line")
            }
        }

        scope.launch(Dispatchers.IO) {
            xrayProcess?.errorStream?.bufferedReader()?.forEachLine { line ->
                Napier.e("Xray Err: $line")
            }
        }
    }

    /**
     * A root Xray can't be signalled by the app, so the signal goes through pkexec as well.
     */
    private fun stopXray(forcibly: Boolean) {
        val process = xrayProcess?.takeIf { it.isAlive } ?: return
        if (xrayAsRoot) {
            runCommand(listOf("pkexec", "kill", if (forcibly) "-KILL" else "-TERM", process.pid().toString()))
        } else if (forcibly) process.destroyForcibly() else process.destroy()
    }

    /**
     * Polls every 250 ms, so the default 10000 ms gives roughly 40 attempts. A connection is
     * accepted only once the SOCKS listener is up.
     */
    private suspend fun waitForPort(port: Int, timeoutMs: Long = 10000): Boolean {
        val startTime = System.currentTimeMillis()
        while (System.currentTimeMillis() - startTime < timeoutMs) {
            try {
                Socket("127.0.0.1", port).close()
                return true
            } catch (e: Exception) {
                delay(250)
            }
        }
        return false
    }

    /**
     * Wait for a network interface to appear before running commands on it.
     */
    private suspend fun waitForInterface(name: String, timeoutMs: Long = 10000): Boolean {
        val startTime = System.currentTimeMillis()
        while (System.currentTimeMillis() - startTime < timeoutMs) {
            // Exit code 0 from "ip link show" means the interface exists.
            val (code, _) = runCommandCapture(listOf("ip", "link", "show", name))
            if (code == 0) return true
            delay(250)
        }
        Napier.w("Interface $name did not appear within ${timeoutMs}ms")
        return false
    }

    private fun runCommand(command: List<String>) {
        Napier.v("Running: ${command.joinToString(" ")}")
        val pb = ProcessBuilder(command)
        pb.redirectErrorStream(true)
        val p = pb.start()
        // Output is read before waitFor so a chatty command cannot fill the pipe and stall. stderr
        // is merged in, so failures are logged with their messages.
        val output = p.inputStream.bufferedReader().readText()
        val code = p.waitFor()
        if (code != 0) {
            Napier.w("Command failed ($code): ${command.joinToString(" ")}")
            Napier.w("Output: $output")
            throw RuntimeException("Command failed ($code): ${command.first()}")
        }
    }

    private fun runCommandCapture(command: List<String>): Pair<Int, String> {
        val pb = ProcessBuilder(command).redirectErrorStream(true)
        val p = pb.start()
        // The exit code and output are returned without logging. Callers decide what a failure
        // means.
        val out = p.inputStream.bufferedReader().readText().trim()
        val code = p.waitFor()
        return code to out
    }
}
