package com.lormetia.medicos

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Retires one pending sign-out entry on the CRM: the device credential first, then the session.
 * Network errors and 5xx retry; any other refusal drops the entry.
 */
class MobileSignOutWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val id = inputData.getString(SIGN_OUT_ENTRY) ?: return@withContext Result.success()
        val prefs = CrmPrefs(applicationContext)
        val entry = prefs.signOutEntry(id) ?: return@withContext Result.success()
        val api = CrmApi(entry.optString("origin"))
        try {
            val device = entry.optString("device")
            if (device.isNotBlank()) {
                retired { api.revokeDeviceCredential(device) }
                // Saved without the credential, so a retry only repeats the session step.
                prefs.updateSignOutEntry(id, entry.put("device", ""))
            }
            val session = entry.optString("session")
            if (session.isNotBlank()) retired { api.revokeSession(session, entry.optBoolean("operator")) }
            prefs.finishSignOut(id)
            Result.success()
        } catch (_: IOException) {
            Result.retry()
        } catch (error: ApiException) {
            if (error.status >= 500) Result.retry() else {
                prefs.finishSignOut(id)
                Result.failure()
            }
        }
    }

    /** A 401 means the CRM no longer accepts the token, so the step counts as done. */
    private fun retired(step: () -> Unit) {
        try {
            step()
        } catch (error: ApiException) {
            if (error.status != 401) throw error
        }
    }
}
