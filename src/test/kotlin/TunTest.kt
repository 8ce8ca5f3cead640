import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * TUN mode changes routes and firewall rules, so it runs in a new network namespace (needs root).
 */
class TunTest {
    private fun runInNamespace(scenario: String, network: String) {
        // The child uses this JVM's own executable, and takes Surefire's class path when that
        // property is set, else java.class.path.
        val java = ProcessHandle.current().info().command().get()
        val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        // A new namespace starts with lo down, hence the first command. exec makes the JVM replace
        // the shell, so the exit value is the scenario's own. If any defaultRoute step fails, &&
        // skips exec and the shell exits non-zero.
        val script = "ip link set lo up; $network exec '$java' -cp '$classPath' " +
            "-Duser.home=target/home-tun -Djava.util.prefs.userRoot=target/prefs-tun TunScenarioKt $scenario"
        val log = File("target/tun-$scenario.log")
        val process = ProcessBuilder("unshare", "-n", "sh", "-c", script).redirectErrorStream(true).redirectOutput(log).start()
        val finished = process.waitFor(2, TimeUnit.MINUTES)
        if (!finished) process.destroyForcibly()
        // After a timeout, && stops before exitValue, which is only read once the process has
        // finished.
        assertTrue(finished && process.exitValue() == 0, log.readText())
    }

    private val defaultRoute = "ip link add v0 type veth peer name v1 && ip addr add 198.51.100.10/24 dev v0 && " +
        "ip link set v0 up && ip link set v1 up && ip route add default via 198.51.100.1 dev v0 &&"

    /** Puts a command of this name, running the given shell lines, ahead of the others on PATH. */
    private fun ahead(name: String, script: String): String {
        val dir = File("target/ahead-$name").apply { mkdirs() }
        File(dir, name).apply { writeText("#!/bin/sh\n$script\n") }.setExecutable(true)
        return "PATH='${dir.absolutePath}':\$PATH"
    }

    @Test
    fun `TUN mode brings up xray0, the kill switch and the DNS block, and disconnect removes them`() {
        runInNamespace("tun", defaultRoute)
    }

    @Test
    fun `TUN mode comes up when the pkexec prompt is answered after 3 s`() {
        runInNamespace("tun-slow-prompt", defaultRoute + " " + ahead("pkexec", "sleep 3; exec \"\$@\""))
    }

    @Test
    fun `when the firewall rules can't be set TUN mode is undone and proxy mode takes over`() {
        runInNamespace("nft-refused", defaultRoute + " " + ahead("nft", "echo 'Error: Operation not permitted' >&2; exit 1"))
    }

    @Test
    fun `without a default route TUN mode falls back to proxy mode`() {
        // An empty prefix leaves the namespace with only lo and no route.
        runInNamespace("no-route", "")
    }

    @Test
    fun `when the connectivity check fails TUN mode is undone and proxy mode takes over`() {
        runInNamespace("unreachable", defaultRoute)
    }
}
