/*
 * Reads the phone's call log and keeps only calls involving assigned lead numbers on the chosen
 * work SIM. It uploads these calls to the CRM in batches, then fetches pending follow-ups and
 * imports recordings for the uploaded calls. runCallSync runs one sync at a time behind a
 * process-wide mutex and moves the work to the IO dispatcher. runCallSyncOnIo checks settings,
 * consent, the SIM and permissions before any network call, and repeats withCurrentSync against
 * the identity and token captured at the start after each remote step. The result is RETRY for a
 * busy phone, transient errors or recording failures, and COMPLETE otherwise.
 */
package com.lormetia.medicos

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CallLog
import android.telephony.TelephonyManager
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

private fun runCallSyncOnIo(context: Context): CallSyncOutcome {
    val prefs = CrmPrefs(context)
    // When sync is off, paused or lacks consent, the run ends as COMPLETE without writing
    // lastResult, so no retry is scheduled.
    if (!prefs.syncEnabled || prefs.syncPausedByUser || !prefs.hasCurrentCallSyncConsent) {
        return CallSyncOutcome.COMPLETE
    }
    // Without READ_PHONE_STATE, approvedWorkSimIsPresent gets canInspectSim false and an empty
    // account map, and it decides the result from that. If it reports the SIM as absent, the user
    // is signed out.
    if (prefs.approvedWorkSimKey.isNotBlank()) {
        val canInspectSim =
            context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
        val present =
            approvedWorkSimIsPresent(prefs.approvedWorkSimKey, canInspectSim, if (canInspectSim) readSimAccounts(context) else emptyMap())
        if (!present) {
            MobileSignOut.start(context)
            prefs.lastResult = "Work SIM changed or is unavailable. Sign in to verify your work phone."
            return CallSyncOutcome.COMPLETE
        }
    }
    if (context.checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
        prefs.lastResult = "Call log permission is unavailable. Record calls manually in CRM."
        return CallSyncOutcome.COMPLETE
    }
    val origin = prefs.origin
    val phone = prefs.linePhone
    val account = prefs.selectedAccountId
    if (origin.isBlank() || phone.isBlank() || account.isBlank()) {
        prefs.lastResult = "Connect your Team work number and choose the work SIM before syncing."
        return CallSyncOutcome.COMPLETE
    }
    var token = prefs.deviceToken.orEmpty()
    if (token.isBlank()) {
        prefs.lastResult = "Open TalkoCRM and reconnect this work phone to your Team login."
        return CallSyncOutcome.COMPLETE
    }
    // The identity is captured once here. Every later withCurrentSync call compares the current
    // prefs against it and the token, and the run stops as COMPLETE when they no longer match.
    val identity = prefs.syncIdentity()
    return try {
        if (!prefs.withCurrentSync(identity, token)) return CallSyncOutcome.COMPLETE
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // A ringing or active call defers the whole run with RETRY, so the log is not read
        // mid-call.
        if (telephony.callState != TelephonyManager.CALL_STATE_IDLE) return CallSyncOutcome.RETRY
        val api = CrmApi(identity.origin)
        // The credential is rotated when fewer than 7 days remain before expiry (7 × 24 × 60 × 60
        // × 1000 = 604,800,000 ms). A rotated token that prefs refuse to accept is retired on the
        // server instead of being left valid.
        if (prefs.deviceExpiresAt - System.currentTimeMillis() < 7L * 24 * 60 * 60 * 1000) {
            val rotated = api.refreshDeviceCredential(token)
            if (!prefs.acceptRotatedCredential(identity, token, rotated)) {
                MobileSignOut.retireCredential(context, identity.origin, rotated)
                return CallSyncOutcome.COMPLETE
            }
            token = rotated.token
        }
        val leads = api.leadPhones(token)
        if (!prefs.withCurrentSync(identity, token)) return CallSyncOutcome.COMPLETE
        if (leads.isEmpty()) {
            prefs.withCurrentSync(identity, token) {
                prefs.lastResult = "No assigned leads with phone numbers."
                prefs.lastSuccessAt = System.currentTimeMillis()
            }
            return CallSyncOutcome.COMPLETE
        }
        // The owner is passed explicitly so the SIM, account and time window match the identity
        // checked above, rather than re-reading prefs.
        val calls = matchingCalls(context, prefs, leads, owner = identity)
        var saved = 0
        var duplicates = 0
        val transferredSourceIds = linkedSetOf<String>()
        // Calls are uploaded in slices of 100. For example, 250 calls go as indices 0–99, 100–199
        // and 200–249.
        for (start in 0 until calls.length() step 100) {
            if (!prefs.withCurrentSync(identity, token)) return CallSyncOutcome.COMPLETE
            val batch = JSONArray()
            for (index in start until minOf(start + 100, calls.length())) batch.put(calls.getJSONObject(index))
            val result = api.syncCalls(token, identity.deviceId, identity.linePhone, batch)
            if (!prefs.withCurrentSync(identity, token)) return CallSyncOutcome.COMPLETE
            saved += result.optInt("saved")
            duplicates += result.optInt("duplicates")
            // Only sourceIds the server reports as saved or duplicate are collected. These
            // call-log ids are the ones later offered to recording import.
            val inspected = result.optJSONArray("results")
            for (index in 0 until (inspected?.length() ?: 0)) {
                val outcome = inspected?.optJSONObject(index) ?: continue
                if (outcome.optString("status") in setOf("saved", "duplicate")) {
                    transferredSourceIds += outcome.optString("sourceId")
                }
            }
        }
        // A failure here is caught on its own, so it cannot turn a successful upload into a RETRY.
        try {
            val followUps = api.pendingCallFollowUps(token)
            prefs.withCurrentSync(identity, token) {
                PendingFollowUpNotifier.update(context, identity.userId, followUps)
            }
        } catch (_: Exception) {
            // Follow-up notifications are optional; the sync goes on without them.
        }
        var recordingFailed = false
        val recordingUri = identity.recordingFolder
        if (recordingUri.isNotBlank() && prefs.withCurrentSync(identity, token)) {
            val folder = Uri.parse(recordingUri)
            try {
                syncSelectedRecordings(context, prefs, api, token, folder, calls, transferredSourceIds, identity)
            } catch (error: SecurityException) {
                if (!prefs.withCurrentSync(identity, token)) return CallSyncOutcome.COMPLETE
                prefs.withCurrentSync(identity, token) {
                    if (shouldChooseRecordingFolderAgain(
                            recordingUri, hasPersistedRecordingReadAccess(context, folder)
                        )
                    ) {
                        prefs.lastRecordingResult = "Recording folder access ended. Choose it again in Phone call sync."
                        prefs.recordingFolderUri = ""
                        prefs.recordingOnboardingShown = false
                    } else {
                        recordingFailed = true
                        prefs.lastRecordingResult = "Could not read the saved recording folder. Recording import will retry."
                    }
                }
            } catch (error: Exception) {
                // Retry happens only for IO errors and API statuses 401, 423 or 500 and above. Any
                // other failure is reported as skipped and does not hold back lastSuccessAt.
                recordingFailed = error is IOException || (error is ApiException && (error.status == 401 || error.status == 423 || error.status >= 500))
                prefs.withCurrentSync(identity, token) {
                    prefs.lastRecordingResult = "Recording import ${if (recordingFailed) "will retry" else "was skipped"}: ${error.message.orEmpty()}"
                }
            }
        }
        if (!prefs.withCurrentSync(identity, token) {
                prefs.lastResult = "$saved new call logs; $duplicates already in CRM."
            }
        ) return CallSyncOutcome.COMPLETE
        // lastSuccessAt advances only when recordings did not fail. matchingCalls then keeps
        // reading from the older success time on the next run.
        if (recordingFailed) CallSyncOutcome.RETRY else {
            prefs.withCurrentSync(identity, token) { prefs.lastSuccessAt = System.currentTimeMillis() }
            CallSyncOutcome.COMPLETE
        }
    } catch (error: ApiException) {
        // A 401 or 403 from the main sync drops the token, disables sync and stops the scheduler.
        // The result is COMPLETE because retrying with the same token cannot succeed.
        if (error.status == 401 || error.status == 403) {
            prefs.withCurrentSync(identity, token) {
                prefs.deviceToken = null
                prefs.deviceStatus = "RECONNECT_REQUIRED"
                prefs.syncEnabled = false
                CallSyncScheduler.stop(context)
                prefs.lastResult = "Phone access ended. Open TalkoCRM to reconnect; a revoked phone needs your company admin."
            }
            CallSyncOutcome.COMPLETE
        } else {
            prefs.withCurrentSync(identity, token) { prefs.lastResult = "Sync retry scheduled: ${error.message.orEmpty()}" }
            CallSyncOutcome.RETRY
        }
    } catch (_: SecurityException) {
        prefs.withCurrentSync(identity, token) {
            prefs.lastResult = "This phone did not grant call log access. Record calls manually."
        }
        CallSyncOutcome.COMPLETE
    } catch (_: Exception) {
        prefs.withCurrentSync(identity, token) { prefs.lastResult = "Network unavailable; call sync will retry." }
        CallSyncOutcome.RETRY
    }
}

/**
 * Shared by every caller in the process, so two runs never read the call log or upload at the same
 * time.
 */
private val callSyncMutex = Mutex()

suspend fun runCallSync(context: Context): CallSyncOutcome =
    callSyncMutex.withLock { withContext(Dispatchers.IO) { runCallSyncOnIo(context) } }

fun matchingCalls(
    context: Context,
    prefs: CrmPrefs,
    leadPhones: Set<String>,
    sinceOverride: Long? = null,
    owner: SyncIdentity = prefs.syncIdentity(),
): JSONArray {
    val result = JSONArray()
    val approvedSim = owner.approvedSim
    val simAccounts = if (approvedSim.isNotBlank()) readSimAccounts(context) else emptyMap()
    val selectedSim = owner.accountId
    // Look further back when a recording folder is configured.
    val earlyAppendBuffer = if (owner.recordingFolder.isNotBlank()) 2L * 60 * 60 * 1000
                            else 20L * 60 * 1000
    // The window starts at the later of enabledAt and lastSuccessAt minus the overlap. For
    // example, with a last success at 10:00 and no recording folder, reading starts at 09:40
    // unless sync was enabled after that. Calls seen again are expected to come back as
    // duplicates.
    val since = sinceOverride ?: maxOf(
        owner.enabledAt, prefs.lastSuccessAt - earlyAppendBuffer)
    val projection = arrayOf(
        CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION,
        CallLog.Calls.TYPE, CallLog.Calls.PHONE_ACCOUNT_ID,
    )
    context.contentResolver.query(
        CallLog.Calls.CONTENT_URI,
        projection,
        "${CallLog.Calls.DATE} >= ?",
        arrayOf(since.toString()),
        "${CallLog.Calls.DATE} DESC",
    ).use { cursor ->
        if (cursor == null) return result
        val idIndex = cursor.getColumnIndexOrThrow(CallLog.Calls._ID)
        val phoneIndex = cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER)
        val dateIndex = cursor.getColumnIndexOrThrow(CallLog.Calls.DATE)
        val durationIndex = cursor.getColumnIndexOrThrow(CallLog.Calls.DURATION)
        val typeIndex = cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE)
        val accountIndex = cursor.getColumnIndexOrThrow(CallLog.Calls.PHONE_ACCOUNT_ID)
        while (cursor.moveToNext()) {
            // eligibleLeadPhone returns the lead number to send, or null when the call's SIM or
            // number does not qualify.
            val lead = eligibleLeadPhone(
                cursor.getString(accountIndex), selectedSim, cursor.getString(phoneIndex),
                leadPhones, approvedSim, simAccounts,
            ) ?: continue
            // Call types other than incoming, outgoing and missed, such as rejected or voicemail,
            // are dropped.
            val direction = when (cursor.getInt(typeIndex)) {
                CallLog.Calls.INCOMING_TYPE -> "INCOMING"
                CallLog.Calls.OUTGOING_TYPE -> "OUTGOING"
                CallLog.Calls.MISSED_TYPE -> "MISSED"
                else -> continue
            }
            val startedAt = cursor.getLong(dateIndex)
            // The enabledAt check matters when sinceOverride reaches earlier than enabling. Calls
            // from the last 5 seconds are skipped because their entry may still change.
            if (startedAt < owner.enabledAt || startedAt > System.currentTimeMillis() - 5_000) continue
            // Duration is clamped to 0–86,400 seconds, so a negative or day-plus value cannot
            // reach the server.
            val duration = cursor.getLong(durationIndex).coerceIn(0, 86_400).toInt()
            // For example, an outgoing call that started 30 seconds ago with duration 0 is skipped
            // for now. The overlap window lets a later run pick it up once its duration is
            // written.
            if (direction != "MISSED" && duration == 0 && System.currentTimeMillis() - startedAt < 60_000) {
                // Skip non-missed calls without a duration during their first minute.
                continue
            }
            // sourceId is the call-log row _ID as a string, and the upload results are matched
            // back to calls by this value.
            result.put(JSONObject()
                .put("sourceId", cursor.getLong(idIndex).toString())
                .put("phone", lead)
                .put("direction", direction)
                .put("startedAt", Instant.ofEpochMilli(startedAt).toString())
                .put("durationSeconds", duration))
        }
    }
    return result
}
