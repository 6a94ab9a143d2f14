/*
 * WorkManager entry point that runs one call sync and maps its outcome to success or to a retry
 * under the request's backoff.
 */
package com.lormetia.medicos

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class CallSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        return when (runCallSync(applicationContext)) {
            CallSyncOutcome.COMPLETE -> Result.success()
            CallSyncOutcome.RETRY -> Result.retry()
        }
    }
}
