package com.lormetia.medicos

/**
 * The device id and installation secret used for phone login, plus the optional SIM account,
 * SIM label and display label.
 */
data class PhoneLoginInstallation(
    val deviceId: String,
    val installationSecret: String,
    val simAccountId: String = "",
    val simLabel: String = "",
    val label: String = ""
)
