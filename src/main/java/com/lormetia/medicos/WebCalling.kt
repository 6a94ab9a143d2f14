/*
 * Lets a server ask this device to place an outgoing call on the chosen SIM account. pollWebCall
 * reports readiness with "poll" and claims any request it gets back. It then checks the number and
 * expiry, dials through TelecomManager, and reports STARTED or FAILED. webCallReason turns
 * settings, permissions, SIM match and in-call state into that readiness string. Before each
 * network step, pollWebCallCurrent rechecks the stored session, account and sync settings against
 * the values captured at the start, so a logout or settings change stops the flow.
 */
package com.lormetia.medicos

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

/**
 * Returns null unless exactly one call-capable account has the selected account's subscription
 * key. If two handles share that key, singleOrNull gives null. A stored approved work SIM key must
 * also equal that key.
 */
fun workCallAccount(context: Context, prefs: CrmPrefs): PhoneAccountHandle? {
  if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return null
  val telecom = context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager ?: return null
  val accounts = readSimAccounts(context)
  val key = accounts[prefs.selectedAccountId]?.subscriptionKey ?: return null
  if (prefs.approvedWorkSimKey.isNotBlank() && prefs.approvedWorkSimKey != key) return null
  return telecom.callCapablePhoneAccounts.filter { accounts[it.id]?.subscriptionKey == key }.singleOrNull()
}

/**
 * The checks run in order, so the first failure names the reason: "disabled", "permission", "sim",
 * "busy", otherwise "ready". Any exception during the account lookup is reported as "sim".
 */
fun webCallReason(context: Context, prefs: CrmPrefs): String {
  if (!prefs.webCallingEnabled) return "disabled"
  if (context.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ||
    context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
  ) return "permission"
  return try {
    if (workCallAccount(context, prefs) == null) "sim" else {
      val telecom = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
      if (telecom.isInCall) "busy" else "ready"
    }
  } catch (_: Exception) { "sim" }
}

fun pollWebCall(context: Context) {
  val prefs = CrmPrefs(context)
  val token = prefs.sessionToken ?: return
  val deviceToken = prefs.deviceToken ?: return
  val origin = prefs.origin
  val userId = prefs.userId
  val accountId = prefs.selectedAccountId
  // These values are captured once, so each later check can spot a change made while network calls
  // were in flight.
  if (!pollWebCallCurrent(prefs, origin, userId, token, deviceToken, accountId)) return
  val api = CrmApi(origin)
  val reason = webCallReason(context, prefs)
  val response = api.webCall(token, deviceToken, "poll", reason == "ready", reason)
  // Only a 36-character string of hex digits and hyphens is taken as a request id. Anything else
  // ends the poll without a claim.
  val requestId = response.optString("requestId").takeIf { it.matches(Regex("[0-9a-fA-F-]{36}")) } ?: return
  // Readiness is checked again because it may have changed during the poll round trip.
  if (!pollWebCallCurrent(prefs, origin, userId, token, deviceToken, accountId) || webCallReason(context, prefs) != "ready") return

  val claim = api.webCall(token, deviceToken, "claim", requestId = requestId)
  var started = false
  // A claim that cannot be read still gets a FAILED result reported below
  val phone = runCatching { claim.optString("phone") }.getOrNull()
  if (
    phone != null &&
    phone.matches(Regex("\\+[1-9][0-9]{7,14}")) &&
    claim.optLong("expiresAt") > System.currentTimeMillis()
  ) runCatching {
    // Last check before dialing. If it fails, started stays false.
    if (
      pollWebCallCurrent(prefs, origin, userId, token, deviceToken, accountId) &&
      webCallReason(context, prefs) == "ready" &&
      context.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
    ) {
      // error() throws inside runCatching, so a missing SIM turns into a FAILED result.
      val account = workCallAccount(context, prefs) ?: error("Work SIM unavailable")
      val telecom = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
      val extras = Bundle().apply { putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account) }
      telecom.placeCall(Uri.fromParts("tel", phone, null), extras)
      started = true
    }
  }.onFailure { started = false }
  // The result is sent only while the session still matches, and an error while sending it is
  // ignored.
  if (pollWebCallCurrent(prefs, origin, userId, token, deviceToken, accountId)) {
    runCatching {
      api.webCall(token, deviceToken, "result", requestId = requestId, result = if (started) "STARTED" else "FAILED")
    }
  }
}

/**
 * True only while the stored values still equal the captured ones and phone login is verified. The
 * session must also be unexpired, sync on and not paused, and consent current.
 */
private fun pollWebCallCurrent(
  prefs: CrmPrefs,
  origin: String,
  userId: String,
  token: String,
  deviceToken: String,
  accountId: String
) = prefs.origin == origin && prefs.userId == userId && prefs.sessionToken == token &&
  prefs.deviceToken == deviceToken && prefs.selectedAccountId == accountId &&
  prefs.phoneLoginVerified && prefs.sessionExpiresAt > System.currentTimeMillis() &&
  prefs.syncEnabled && !prefs.syncPausedByUser && prefs.hasCurrentCallSyncConsent
