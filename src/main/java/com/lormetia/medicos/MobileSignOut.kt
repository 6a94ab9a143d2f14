/*
 * Runs sign-out as background work: each entry id from CrmPrefs becomes one unique WorkManager job
 * that waits for a network connection and retries with exponential backoff starting at 30 seconds.
 * start takes an id from CrmPrefs, stops call sync, then enqueues the id if one came back. resume
 * re-enqueues every pending id, and retireCredential queues a single credential.
 */
package com.lormetia.medicos

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/**
 * Input-data key under which the worker receives the entry id.
 */
internal const val SIGN_OUT_ENTRY = "entry"

object MobileSignOut {

    fun start(context: Context) {
        val id = CrmPrefs(context).stopAndSignOut()
        CallSyncScheduler.stop(context)
        id?.let { enqueue(context, it) }
    }

    fun resume(context: Context) {
        CrmPrefs(context).pendingSignOutIds().forEach { enqueue(context, it) }
    }

    fun retireCredential(context: Context, origin: String, credential: DeviceCredential) {
        enqueue(context, CrmPrefs(context).retireCredential(origin, credential))
    }

    private fun enqueue(context: Context, id: String) {
        val request = OneTimeWorkRequestBuilder<MobileSignOutWorker>()
            .setInputData(workDataOf(SIGN_OUT_ENTRY to id))
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // KEEP with a per-id name means repeated start or resume calls add no second job for an id
        // whose job is still unfinished.
        WorkManager.getInstance(context)
            .enqueueUniqueWork("talkocrm-sign-out-$id", ExistingWorkPolicy.KEEP, request)
    }
}
