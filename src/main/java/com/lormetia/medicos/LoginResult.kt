/*
 * Holds login response values, and its last four fields default to empty strings or false.
 */
package com.lormetia.medicos

data class LoginResult(
    val token: String,
    val expiresAt: Long,
    val userId: String,
    val profilePhone: String,
    val homePath: String,
    val companyCode: String = "",
    val clientId: String = "",
    val phoneVerified: Boolean = false,
    val phoneDeviceId: String = "")
