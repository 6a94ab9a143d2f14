/*
 * Holds a device token together with its expiry as a Long.
 */
package com.lormetia.medicos

data class DeviceCredential(val token: String, val expiresAt: Long)
