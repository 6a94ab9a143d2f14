/*
 * Holds a device's id, status and line phone number as one immutable value.
 */
package com.lormetia.medicos

data class DeviceRecord(
    val id: String,
    val status: String,
    val linePhone: String)
