/*
 * Snapshot of every input that shouldStartAutomaticSync checks; now is passed in, so the predicate
 * reads no clock itself.
 */
package com.lormetia.medicos

data class AutoSyncState(
    val companySessionActive: Boolean,
    val foreground: Boolean,
    val setupComplete: Boolean,
    val deviceStatus: String,
    val hasDeviceCredential: Boolean,
    val deviceExpiresAt: Long,
    val now: Long,
    val hasCallPermissions: Boolean,
    val hasWorkSim: Boolean,
    val pausedByUser: Boolean,
    val syncEnabled: Boolean,
)
