/*
 * Supplies the device name, UUID and platform that login sends to the backend.
 */
package io.vless.client.domain

/**
 * Describes this device to the backend at sign-in.
 */
interface DeviceInfoProvider {
    fun getDeviceName(): String
    fun getDeviceUuid(): String
    fun isTv(): Boolean
    fun getPlatform(): String
}
