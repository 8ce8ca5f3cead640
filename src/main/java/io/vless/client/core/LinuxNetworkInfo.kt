/*
 * Holds one network interface's name with its IPv4 address and gateway as strings.
 */
package io.vless.client.core

data class LinuxNetworkInfo(val interfaceName: String, val ipv4: String, val gateway: String)
