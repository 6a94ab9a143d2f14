/*
 * Pure predicates that gate starting automatic sync and detect a paused sync from stored values.
 */
package com.lormetia.medicos

/**
 * True only when every requirement holds and sync is still off; an expiry equal to now fails, and
 * the status must be exactly APPROVED.
 */
fun shouldStartAutomaticSync(state: AutoSyncState): Boolean =
    state.companySessionActive &&
        state.foreground &&
        state.setupComplete &&
        state.deviceStatus == "APPROVED" &&
        state.hasDeviceCredential &&
        state.deviceExpiresAt > state.now &&
        state.hasCallPermissions &&
        state.hasWorkSim &&
        !state.pausedByUser &&
        !state.syncEnabled

fun legacySyncPaused(syncEnabled: Boolean, enabledAt: Long, deviceStatus: String): Boolean =
    !syncEnabled && enabledAt > 0L && deviceStatus == "APPROVED"
