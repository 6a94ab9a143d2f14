package com.lormetia.medicos

import android.content.Context
import java.security.SecureRandom
import java.util.UUID
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import org.json.JSONObject

/**
 * The app's stored state in SharedPreferences. Pending sign-outs sit in a second file, one JSON
 * entry per id, until MobileSignOutWorker has retired them on the CRM.
 */
class CrmPrefs(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("crm", Context.MODE_PRIVATE)
    private val signOuts = context.applicationContext.getSharedPreferences("crm_sign_out", Context.MODE_PRIVATE)

    private fun <T> pref(default: T) = object : ReadWriteProperty<CrmPrefs, T> {
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: CrmPrefs, property: KProperty<*>): T =
            (prefs.all[property.name] ?: default) as T

        override fun setValue(thisRef: CrmPrefs, property: KProperty<*>, value: T) {
            prefs.edit().apply {
                when (value) {
                    null -> remove(property.name)
                    is String -> putString(property.name, value)
                    is Long -> putLong(property.name, value)
                    is Boolean -> putBoolean(property.name, value)
                }
            }.apply()
        }
    }

    // The verified CRM server and company.
    var origin by pref("")
    var clientId by pref("")
    var companyCode by pref("")
    var companyName by pref("")

    // The signed-in session; sessionOperator marks a Super Admin's.
    var sessionToken by pref<String?>(null)
    var sessionExpiresAt by pref(0L)
    var sessionOperator by pref(false)
    var userId by pref("")
    var profilePhone by pref("")
    var homePath by pref("")
    var phoneLoginVerified by pref(false)

    // The phone setup (SIM) that the CRM last approved, with the server, company and phone it was for.
    var rememberedSetupOrigin by pref("")
    var rememberedSetupClientId by pref("")
    var rememberedSetupPhone by pref("")
    var rememberedSimLabel by pref("")

    // The work phone record and its device credential.
    var deviceRecordId by pref("")
    var deviceStatus by pref("")
    var linePhone by pref("")
    var deviceToken by pref<String?>(null)
    var deviceExpiresAt by pref(0L)
    var selectedAccountId by pref("")
    var approvedWorkSimKey by pref("")

    // Call sync settings and results.
    var syncEnabled by pref(false)
    var syncEnabledAt by pref(0L)
    var lastResult by pref("")
    var lastSuccessAt by pref(0L)
    var lastRecordingResult by pref("")
    var recordingFolderUri by pref("")
    var webCallingEnabled by pref(false)

    /** A phone that never stored the choice keeps the pause of an older version. */
    var syncPausedByUser: Boolean
        get() = if (prefs.contains("syncPausedByUser")) prefs.getBoolean("syncPausedByUser", false)
        else legacySyncPaused(syncEnabled, syncEnabledAt, deviceStatus)
        set(value) = prefs.edit().putBoolean("syncPausedByUser", value).apply()

    /** Consent counts only for the current wording of the call sync notice. */
    var hasCurrentCallSyncConsent: Boolean
        get() = prefs.getInt("callSyncConsent", 0) == CALL_SYNC_CONSENT_VERSION
        set(value) = prefs.edit().putInt("callSyncConsent", if (value) CALL_SYNC_CONSENT_VERSION else 0).apply()

    /** The recording onboarding is shown once per recordingSetupOwner. */
    var recordingOnboardingShown: Boolean
        get() = prefs.getString("recordingOnboardingOwner", null) == recordingOwner()
        set(value) = prefs.edit().putString("recordingOnboardingOwner", if (value) recordingOwner() else null).apply()

    private fun recordingOwner() = recordingSetupOwner(origin, userId, companyCode, sessionToken.orEmpty())

    /** This phone's installation id and secret, made once and kept. */
    val installationId: String get() = kept("installationId") { UUID.randomUUID().toString() }
    val installationSecret: String
        get() = kept("installationSecret") {
            ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
        }

    private fun kept(key: String, make: () -> String): String = synchronized(lock) {
        prefs.getString(key, null) ?: make().also { prefs.edit().putString(key, it).commit() }
    }

    internal fun syncIdentity() = SyncIdentity(
        origin = origin,
        company = companyCode,
        userId = userId,
        deviceId = deviceRecordId,
        linePhone = linePhone,
        accountId = selectedAccountId,
        approvedSim = approvedWorkSimKey,
        recordingFolder = recordingFolderUri,
        enabledAt = syncEnabledAt,
    )

    internal fun withCurrentSync(identity: SyncIdentity, token: String): Boolean = synchronized(lock) {
        identity.accepts(syncIdentity(), token, deviceToken, syncEnabled)
    }

    /** Runs [block] only while the sync is current, under the lock that sign-out also takes. */
    internal fun withCurrentSync(identity: SyncIdentity, token: String, block: () -> Unit): Boolean = synchronized(lock) {
        withCurrentSync(identity, token).also { if (it) block() }
    }

    internal fun acceptRotatedCredential(identity: SyncIdentity, token: String, credential: DeviceCredential): Boolean =
        withCurrentSync(identity, token) {
            deviceToken = credential.token
            deviceExpiresAt = credential.expiresAt
        }

    /**
     * Clears the session, the device token and the sync state. Returns the id of the pending
     * sign-out entry, or null when there is nothing to retire on the CRM.
     */
    fun stopAndSignOut(): String? = synchronized(lock) {
        val signedOutOrigin = origin
        val session = sessionToken.orEmpty()
        val operator = sessionOperator
        val device = deviceToken.orEmpty()
        sessionToken = null
        sessionExpiresAt = 0L
        sessionOperator = false
        userId = ""
        profilePhone = ""
        homePath = ""
        phoneLoginVerified = false
        deviceRecordId = ""
        deviceStatus = ""
        linePhone = ""
        deviceToken = null
        deviceExpiresAt = 0L
        syncEnabled = false
        syncEnabledAt = 0L
        prefs.edit().remove("syncPausedByUser").apply()
        hasCurrentCallSyncConsent = false
        webCallingEnabled = false
        if (signedOutOrigin.isBlank() || session.isBlank() && device.isBlank()) null
        else keepSignOut(signedOutOrigin, session, operator, device)
    }

    /** Keeps an entry that retires one device credential and returns its id. */
    fun retireCredential(origin: String, credential: DeviceCredential): String =
        keepSignOut(origin, "", false, credential.token)

    private fun keepSignOut(origin: String, session: String, operator: Boolean, device: String): String {
        val entry = JSONObject().put("origin", origin).put("session", session).put("operator", operator).put("device", device)
        return UUID.randomUUID().toString().also { signOuts.edit().putString(it, entry.toString()).commit() }
    }

    fun pendingSignOutIds(): List<String> = signOuts.all.keys.toList()

    fun signOutEntry(id: String): JSONObject? = signOuts.getString(id, null)?.let(::JSONObject)

    fun updateSignOutEntry(id: String, entry: JSONObject) {
        signOuts.edit().putString(id, entry.toString()).commit()
    }

    fun finishSignOut(id: String) {
        signOuts.edit().remove(id).commit()
    }

    private companion object {
        const val CALL_SYNC_CONSENT_VERSION = 1
        val lock = Any()
    }
}
