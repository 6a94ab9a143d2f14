/*
 * Discovers the device's SIM and calling accounts and turns them into labelled choices.
 * readSimAccounts first reads active subscriptions keyed by subscription id. It then walks
 * call-capable phone accounts keyed by handle id, reusing the subscription entry when a handle
 * resolves to one and otherwise falling back to the account label. Missing permissions or
 * unsupported services leave the map empty or partial instead of throwing. simAccountChoices
 * combines that map with recent and selected ids into one choice per subscription key, with recent
 * ids first.
 */
package com.lormetia.medicos

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

/**
 * Drops control characters, trims, and caps the result at 80 characters so system-supplied names
 * stay single-line and bounded.
 */
private fun cleanSimLabel(value: String): String =
    value.filterNot(Char::isISOControl).trim().take(80)

internal fun readSimAccounts(context: Context): Map<String, SimAccountInfo> {
    val accounts = mutableMapOf<String, SimAccountInfo>()
    // If the subscription query fails, this map is empty, so the handle loop below finds no
    // subscription matches and uses account labels instead.
    val subscriptionAccounts = try {
        val manager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
        @SuppressLint("MissingPermission")
        val subscriptions = manager?.activeSubscriptionInfoList.orEmpty()
        subscriptions
            .filter { it.subscriptionId >= 0 }
            .associate { subscription ->
                subscription.subscriptionId to SimAccountInfo(
                    carrier = cleanSimLabel(subscription.carrierName?.toString().orEmpty()),
                    displayName = cleanSimLabel(subscription.displayName?.toString().orEmpty()),
                    slotIndex = subscription.simSlotIndex,
                    subscriptionKey = "subscription:${subscription.subscriptionId}"
                )
            }
    } catch (_: SecurityException) {
        emptyMap()
    } catch (_: UnsupportedOperationException) {
        emptyMap()
    } catch (_: IllegalStateException) {
        emptyMap()
    }
    // Subscription entries are keyed by the decimal id string, e.g. id 3 becomes "3"; handle ids
    // added below may add more keys for the same info.
    subscriptionAccounts.forEach { (subscriptionId, info) ->
        accounts[subscriptionId.toString()] = info
    }
    // A failure part way through keeps every entry added so far, including all subscription
    // entries.
    try {
        val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        @SuppressLint("MissingPermission")
        val handles = telecomManager?.callCapablePhoneAccounts.orEmpty()
        handles.forEach { handle ->
            val subscriptionId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && telephonyManager != null) {
                try {
                    telephonyManager.createForPhoneAccountHandle(handle)?.subscriptionId
                } catch (_: SecurityException) {
                    null
                } catch (_: UnsupportedOperationException) {
                    null
                } catch (_: IllegalArgumentException) {
                    null
                }
            } else {
                null
            }
            // Fall back to the handle id when it is itself a subscription id.
            val account = subscriptionId?.let(subscriptionAccounts::get)
                ?: handle.id.toIntOrNull()?.let(subscriptionAccounts::get)
            // One SimAccountInfo can sit under both its subscription id and a handle id;
            // simAccountChoices removes the duplicate through subscriptionKey.
            if (account != null) {
                accounts[handle.id] = account
            } else {
                @SuppressLint("MissingPermission")
                val label = telecomManager?.getPhoneAccount(handle)?.label?.toString().orEmpty()
                val displayName = cleanSimLabel(label)
                // Handles with no matching subscription and a blank label are left out entirely.
                if (displayName.isNotBlank()) {
                    accounts[handle.id] = SimAccountInfo(
                        carrier = "",
                        displayName = displayName,
                        slotIndex = -1,
                        subscriptionKey = "account:${handle.id}"
                    )
                }
            }
        }
    } catch (_: SecurityException) {
    } catch (_: UnsupportedOperationException) {
    } catch (_: IllegalStateException) {
    }
    return accounts
}

internal fun simAccountChoices(
    recentIds: List<String>,
    accounts: Map<String, SimAccountInfo>,
    selectedId: String
): List<SimAccountChoice> {
    // Keeps first-seen order, so the first remaining id counts as the latest call.
    val latestIds = recentIds.filter(String::isNotBlank).distinct()
    // Candidates come in order: recent ids, then the selected id, then the remaining accounts;
    // distinct keeps each id at its earliest position.
    val candidates = (
        latestIds + selectedId + accounts.keys
        ).filter(String::isNotBlank).distinct()
    val seen = mutableSetOf<String>()
    return candidates.mapNotNull { id ->
        val account = accounts[id]
        // Ids missing from the map get "unknown:id", so each distinct unknown id still appears
        // exactly once.
        val subscriptionKey = account?.subscriptionKey?.takeIf(String::isNotBlank) ?: "unknown:$id"
        // When two ids share a subscription key, only the earlier candidate survives, so a recent
        // id wins over a handle id for the same SIM.
        if (!seen.add(subscriptionKey)) return@mapNotNull null
        val carrier = cleanSimLabel(account?.carrier.orEmpty())
        val displayName = cleanSimLabel(account?.displayName.orEmpty())
        val parts = buildList {
            // The first part is always present: carrier, else display name, else a fixed
            // placeholder.
            add(carrier.ifBlank { displayName.ifBlank { "Network unavailable" } })
            // Slots are zero-based, so slot 0 is shown as "SIM 1".
            if (account != null && account.slotIndex >= 0) add("SIM ${account.slotIndex + 1}")
            if (carrier.isNotBlank() && displayName.isNotBlank() &&
                !displayName.equals(carrier, ignoreCase = true)
            ) {
                add(displayName)
            }
            if (account == null || (carrier.isBlank() && displayName.isBlank())) {
                // Ids up to 8 characters are shown whole; "abcdef123456" becomes "…3456".
                val shortId = if (id.length <= 8) cleanSimLabel(id) else "…${cleanSimLabel(id.takeLast(4))}"
                add("Android account $shortId")
            }
            when {
                id == latestIds.firstOrNull() -> add("Latest call")
                id in latestIds -> add("Recent call")
                id == selectedId -> add("Selected")
            }
        }
        SimAccountChoice(id = id, label = parts.joinToString(" · "))
    }
}
