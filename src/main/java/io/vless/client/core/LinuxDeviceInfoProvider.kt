/*
 * Gives Linux device identity. The name is the `hostname` output plus the os.name property,
 * falling back to "Linux Device". The UUID is random and kept in the per-user preferences node for
 * this class's package, so it stays the same across runs. The platform string is always "linux".
 */
package io.vless.client.core

import io.vless.client.domain.DeviceInfoProvider

class LinuxDeviceInfoProvider : DeviceInfoProvider {
    override fun getDeviceName(): String {
        return try {
            val osName = System.getProperty("os.name")
            // Try to get actual hostname, fallback to a generic name
            val hostName = runCommand("hostname") ?: "Linux Device"
            "$hostName ($osName)"
        } catch (e: Exception) {
            "Linux Device"
        }
    }

    override fun getDeviceUuid(): String {
        // Persistent random UUID stored in user preferences
        val prefs = java.util.prefs.Preferences.userNodeForPackage(LinuxDeviceInfoProvider::class.java)
        var uuid = prefs.get("device_uuid", null)
        if (uuid == null) {
            uuid = java.util.UUID.randomUUID().toString()
            prefs.put("device_uuid", uuid)
        }
        return uuid
    }

    override fun isTv(): Boolean = false

    override fun getPlatform(): String = "linux"

    /**
     * Returns the trimmed process output with stderr merged in, or null when that output is blank
     * or the process cannot start.
     */
    private fun runCommand(vararg cmd: String): String? {
        return try {
            ProcessBuilder(*cmd)
                .redirectErrorStream(true)
                .start()
                .inputStream
                .bufferedReader()
                .use { it.readText().trim() }
                .takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            null
        }
    }
}
