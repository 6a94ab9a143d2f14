/*
 * Schedules CallSyncWorker through WorkManager under three unique names: a 15-minute periodic run,
 * an immediate run after a call, and a delayed recording check. start and soon do nothing unless
 * sync is enabled, not paused by the user, and consent is current; stop cancels all three and
 * stops CallWatchService without checking preferences. Every request needs a network connection
 * and backs off exponentially from 30 seconds when the worker asks to retry.
 */
package com.lormetia.medicos

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object CallSyncScheduler {
    private const val PERIODIC = "lormetia_call_sync_periodic"
    private const val IMMEDIATE = "lormetia_call_sync_after_call"
    private const val RECORDING_VERIFY = "lormetia_recording_verify_after_call"

    fun start(context: Context) {
        val prefs = CrmPrefs(context)
        if (!prefs.syncEnabled || prefs.syncPausedByUser || !prefs.hasCurrentCallSyncConsent) return
        val periodic = PeriodicWorkRequestBuilder<CallSyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()

        // KEEP leaves an existing periodic schedule untouched, so calling start again does not
        // restart the 15-minute timer.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC,
            ExistingPeriodicWorkPolicy.KEEP,
            periodic,
        )
        // Queues a run right away as well, then starts the call watcher.
        soon(context)
        CallWatchService.start(context)
    }

    fun soon(context: Context, delaySeconds: Long = 0L) {
        val prefs = CrmPrefs(context)
        if (!prefs.syncEnabled || prefs.syncPausedByUser || !prefs.hasCurrentCallSyncConsent) return
        val immediate = OneTimeWorkRequestBuilder<CallSyncWorker>()
            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()

        // REPLACE drops any pending run under this name, so back-to-back calls leave only the
        // latest request and its delay.
        WorkManager.getInstance(context).enqueueUniqueWork(
            IMMEDIATE,
            ExistingWorkPolicy.REPLACE,
            immediate,
        )

        // A null delay means no recording check is queued; otherwise it goes under its own name,
        // so replacing the import run leaves it alone.
        recordingVerificationDelaySeconds(
            syncEnabled = prefs.syncEnabled,
            recordingFolderSet = prefs.recordingFolderUri.isNotBlank(),
            importDelaySeconds = delaySeconds,
        )?.let { verifyDelay ->
            val verification = OneTimeWorkRequestBuilder<CallSyncWorker>()
                .setInitialDelay(verifyDelay.toLong(), TimeUnit.SECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                RECORDING_VERIFY,
                ExistingWorkPolicy.REPLACE,
                verification,
            )
        }
    }

    fun stop(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(PERIODIC)
        WorkManager.getInstance(context).cancelUniqueWork(IMMEDIATE)
        WorkManager.getInstance(context).cancelUniqueWork(RECORDING_VERIFY)
        CallWatchService.stop(context)
    }
}
