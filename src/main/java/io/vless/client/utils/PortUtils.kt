/*
 * Finds a free loopback TCP port by trying to bind each candidate in turn.
 */
package io.vless.client.utils

import java.net.InetAddress
import java.net.ServerSocket

object PortUtils {
    /**
     * Returns the first port from basePort upwards that nothing listens on at 127.0.0.1.
     */
    fun findAvailablePort(basePort: Int): Int {
        // Tries at most 100 ports; for example, base 18500 covers 18500 to 18599, then the method
        // throws.
        for (port in basePort until basePort + 100) {
            try {
                ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close()
                return port
            } catch (e: Exception) {
                // In use, try the next one
            }
        }
        throw IllegalStateException("No free port from $basePort")
    }
}
