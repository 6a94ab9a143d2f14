/*
 * Records the settings a sync is tied to, compared field by field.
 */
package com.lormetia.medicos

data class SyncIdentity(
    val origin: String,
    val company: String,
    val userId: String,
    val deviceId: String,
    val linePhone: String,
    val accountId: String,
    val approvedSim: String,
    val recordingFolder: String,
    val enabledAt: Long
) {
    /**
     * True only when enabled, the expected token is non-blank and equals currentToken, and every
     * field equals current.
     */
    fun accepts(
        current: SyncIdentity,
        expectedToken: String,
        currentToken: String?,
        enabled: Boolean
    ): Boolean = enabled && expectedToken.isNotBlank() &&
        expectedToken == currentToken && this == current
}
