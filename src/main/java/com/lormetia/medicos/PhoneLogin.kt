package com.lormetia.medicos

const val PHONE_LOGIN_PATH = "/api/v1/auth/phone-login"

const val PHONE_LOGIN_STATUS_PATH = "/api/v1/auth/phone-login/status"

/**
 * Resolve the selected dialer account to an approved phone key: only accounts in a valid slot
 * whose subscription key starts with "subscription:" yield one.
 */
fun phoneApprovalSimKey(selectedId: String, accounts: Map<String, SimAccountInfo>): String? =
    accounts[selectedId]
        ?.takeIf { it.slotIndex >= 0 }
        ?.subscriptionKey
        ?.takeIf { it.startsWith("subscription:") }

/** True when phone permission is granted and some account resolves to the approved key. */
fun approvedWorkSimIsPresent(
    approvedKey: String,
    phonePermission: Boolean,
    accounts: Map<String, SimAccountInfo>
): Boolean =
    approvedKey.isNotBlank() && phonePermission && accounts.keys.any {
        // A key counts only after the slot and "subscription:" checks. A negative slot or another
        // prefix never matches, and an empty account map gives false.
        phoneApprovalSimKey(it, accounts) == approvedKey
    }

/** Anchor work calls to the approved subscription without changing legacy plain-SIM selections. */
fun callUsesWorkSim(
    callAccount: String?,
    selectedAccount: String,
    approvedKey: String,
    accounts: Map<String, SimAccountInfo>
): Boolean =
    !callAccount.isNullOrBlank() && if (approvedKey.isNotBlank()) {
        // A call account that resolves to null, because it is unknown, in a negative slot or
        // without the prefix, never equals the non-blank approved key.
        phoneApprovalSimKey(callAccount, accounts) == approvedKey
    } else {
        // Without an approved key, only exact id equality with the selected account counts.
        callAccount == selectedAccount
    }

/**
 * Setup evidence is reusable only for the exact server, installation and phone number it approved.
 */
fun mayReuseRememberedPhoneSetup(
    previousOrigin: String,
    previousClientId: String,
    previousPhone: String,
    origin: String,
    clientId: String,
    phone: String
): Boolean =
    previousOrigin == origin &&
        previousClientId.validClientId() == clientId.validClientId() &&
        clientId.validClientId() != null &&
        previousPhone.normalizedPhone()?.let { it == phone.normalizedPhone() } == true

/** Team sign-in uses the phone login; a Super Admin signs in beside the operator code check. */
fun loginEndpoint(platform: Boolean): String = if (platform) "/api/control/auth/login" else PHONE_LOGIN_PATH
