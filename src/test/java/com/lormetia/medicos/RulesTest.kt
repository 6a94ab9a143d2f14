/*
 * Checks pure functions with fixed inputs: CRM origin cleaning, the page to open after login,
 * talkocrm links, sign-out forms and cookie names, phone approval challenges, the automatic sync
 * gates, work-SIM and lead matching, SIM choice labels and work-phone registration. Several tests
 * take one passing input and change a single field per assertion, so a failure points at the one
 * rule that broke. List checks pass the input as the assertion message, so a failure names it.
 */
package com.lormetia.medicos

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules that sign-in, the web view, registration and call sync rest on. */
class RulesTest {
    @Test
    fun crmRoutes() {
        // Surrounding spaces and the trailing slash are removed; https is accepted whatever the
        // second argument.
        assertEquals("https://crm.example:8443", cleanCrmOrigin(" https://crm.example:8443/ ", false))
        // Even with the second argument true, these are refused: http to a non-loopback host, user
        // info, a path, a query, port 0 and text that is not a URL.
        listOf("http://crm.example", "https://u@crm.example", "https://crm.example/x", "https://crm.example?a=1", "https://crm.example:0", "nonsense")
            .forEach { assertNull(it, cleanCrmOrigin(it, true)) }
        // The second argument decides whether plain http to the loopback address is allowed.
        assertNull(cleanCrmOrigin("http://127.0.0.1:3001", false))
        assertEquals("http://127.0.0.1:3001", cleanCrmOrigin("http://127.0.0.1:3001", true))

        // PLATFORM_ADMIN goes to /platform even when the password must change, ahead of
        // /change-password.
        assertEquals("/platform", loginDestination("/dashboard", mustChangePassword = true, role = "PLATFORM_ADMIN"))
        assertEquals("/change-password", loginDestination("/dashboard", mustChangePassword = true))
        // An allowed requested path is kept; "/evil" is replaced by the role's home, /telecaller
        // for SALES; with no path, leadScope OWN gives /telecaller and nothing else gives
        // /dashboard.
        assertEquals("/dashboard", loginDestination("/dashboard", role = "SALES"))
        assertEquals("/telecaller", loginDestination("/evil", role = "SALES"))
        assertEquals("/telecaller", loginDestination(null, leadScope = "OWN"))
        assertEquals("/dashboard", loginDestination(null))

        assertEquals("calls", nativeAppDestination("talkocrm://app/calls"))
        assertEquals("settings", nativeAppDestination("talkocrm://app/settings"))
        // Only host "app", no user info, no query and only the calls or settings path are
        // accepted.
        listOf("talkocrm://app/other", "talkocrm://app/calls?x=1", "talkocrm://other/calls", "talkocrm://u@app/calls", "https://app/calls", "talkocrm:app")
            .forEach { assertNull(it, nativeAppDestination(it)) }

        assertTrue(isSignOutForm("POST", "/logout", "/telecaller"))
        assertFalse(isSignOutForm("GET", "/logout", "/telecaller"))
        // The sign-out path depends on the page: /logout from CRM pages, /control/logout from
        // /platform, and only by POST.
        assertFalse(isSignOutForm("POST", "/logout", "/platform"))
        assertTrue(isSignOutForm("POST", "/control/logout", "/platform"))
        assertEquals("talko_operator", sessionCookieName("/platform"))
        assertEquals("lormetia_session", sessionCookieName("/telecaller"))
    }

    @Test
    fun phoneApprovalChallengeEdges() {
        val now = 1_000_000L
        // Fields in order: challenge, expiresAt, phone, deviceId, a flag, userId, code. now + 16
        // min passes and 1 ms more fails, so 16 minutes is the longest accepted lifetime;
        // expiresAt equal to now also fails, as do a blank deviceId or userId and a challenge of
        // 8193 characters.
        val challenge = PhoneApprovalChallenge("c", now + 16 * 60 * 1000, "+919876500001", "d", false, "u", "LMED")
        assertTrue(challenge.isUsable(now))
        assertFalse(challenge.copy(expiresAt = now + 16 * 60 * 1000 + 1).isUsable(now))
        assertFalse(challenge.copy(expiresAt = now).isUsable(now))
        assertFalse(challenge.copy(deviceId = " ").isUsable(now))
        assertFalse(challenge.copy(userId = "").isUsable(now))
        assertFalse(challenge.copy(challenge = "x".repeat(8193)).isUsable(now))
    }

    @Test
    fun automaticSyncGates() {
        // deviceExpiresAt 2 000 against 1 000 passes; the copy with deviceExpiresAt 1 000 fails,
        // so an expiry equal to that value is not enough. syncEnabled = true also fails, as sync
        // is already on.
        val ready = AutoSyncState(true, true, true, "APPROVED", true, 2_000, 1_000, true, true, false, false)
        assertTrue(shouldStartAutomaticSync(ready))
        listOf(
            ready.copy(companySessionActive = false), ready.copy(foreground = false), ready.copy(setupComplete = false),
            ready.copy(deviceStatus = "PENDING"), ready.copy(hasDeviceCredential = false), ready.copy(deviceExpiresAt = 1_000),
            ready.copy(hasCallPermissions = false), ready.copy(hasWorkSim = false), ready.copy(pausedByUser = true),
            ready.copy(syncEnabled = true),
        ).forEach { assertFalse(it.toString(), shouldStartAutomaticSync(it)) }
        // True only for a false first argument, a non-zero time and status APPROVED.
        assertTrue(legacySyncPaused(false, 5L, "APPROVED"))
        assertFalse(legacySyncPaused(true, 5L, "APPROVED"))
        assertFalse(legacySyncPaused(false, 0L, "APPROVED"))
        assertFalse(legacySyncPaused(false, 5L, "PENDING"))
    }

    @Test
    fun workSimAndLeadEligibility() {
        val accounts = mapOf(
            "1" to SimAccountInfo("Jio", "Work", 0, "subscription:1"),
            "handle-1" to SimAccountInfo("Jio", "Work", 0, "subscription:1"),
            "2" to SimAccountInfo("Airtel", "Home", 1, "subscription:2"),
            "9" to SimAccountInfo("", "VoIP", -1, "subscription:9"),
        )
        val leads = setOf("+919812300001")
        // Without an approved SIM only the selected account id counts.
        assertEquals("+919812300001", eligibleLeadPhone("1", "1", "098123 00001", leads))
        assertNull(eligibleLeadPhone("handle-1", "1", "+919812300001", leads))
        assertNull(eligibleLeadPhone("1", "1", "+919812300002", leads))
        assertNull(eligibleLeadPhone(null, "1", "+919812300001", leads))
        // With one, any account of the approved subscription counts, and no other.
        assertTrue(callUsesWorkSim("handle-1", "1", "subscription:1", accounts))
        assertFalse(callUsesWorkSim("2", "2", "subscription:1", accounts))
        // Account 9 carries the approved key but has slot -1 and an empty carrier, and still does
        // not count.
        assertFalse(callUsesWorkSim("9", "9", "subscription:9", accounts))
        assertEquals("subscription:1", phoneApprovalSimKey("handle-1", accounts))
        assertTrue(approvedWorkSimIsPresent("subscription:1", true, accounts))
        assertFalse(approvedWorkSimIsPresent("subscription:1", false, accounts))
        assertFalse(approvedWorkSimIsPresent("subscription:3", true, accounts))
    }

    @Test
    fun simChoicesOrderAndLabels() {
        val accounts = mapOf(
            "1" to SimAccountInfo("Jio", "Work", 0, "subscription:1"),
            "handle-1" to SimAccountInfo("Jio", "Work", 0, "subscription:1"),
            "2" to SimAccountInfo("Airtel", "airtel", 1, "subscription:2"),
        )
        // The duplicate "2" appears once, the unknown id keeps its place, and the selected "1" is
        // added at the end though no call used it. Slot 1 shows as SIM 2; a label equal to the
        // carrier apart from case ("airtel") is left out; an unknown account shows its last four
        // digits.
        val choices = simAccountChoices(listOf("2", "1234567890", "2"), accounts, "1")
        assertEquals(listOf("2", "1234567890", "1"), choices.map { it.id })
        assertEquals("Airtel · SIM 2 · Latest call", choices[0].label)
        assertEquals("Network unavailable · Android account …7890 · Recent call", choices[1].label)
        assertEquals("Jio · SIM 1 · Work · Selected", choices[2].label)
    }

    @Test
    fun registrationRules() {
        // Arguments in order: home path, phone, a flag, expiry, current time 1, user id, record
        // id, status; the default phone "98765 00001" becomes +919876500001. Each rejection below
        // changes one: /platform, expiry equal to the time, a blank user, an existing record, a
        // non-blank status even with padding, or a false flag.
        fun phone(homePath: String = "/telecaller", expiresAt: Long = 2, userId: String = "u", recordId: String = "", status: String = "") =
            automaticRegistrationPhone(homePath, "98765 00001", true, expiresAt, 1, userId, recordId, status)
        assertEquals("+919876500001", phone())
        assertNull(phone(homePath = "/platform"))
        assertNull(phone(expiresAt = 1))
        assertNull(phone(userId = " "))
        assertNull(phone(recordId = "r1"))
        assertNull(phone(status = " revoked "))
        assertNull(automaticRegistrationPhone("/telecaller", "+919876500001", false, 2, 1, "u", "", ""))

        // The three forms of one number match after normalising, so the pending line comes back in
        // +91 form.
        assertEquals("+919876500001", pendingTeamRegistrationLine("PENDING", "+919876500001", "09876500001", "+91 98765 00001"))
        assertNull(pendingTeamRegistrationLine("APPROVED", "+919876500001", "+919876500001", "+919876500001"))
        assertNull(pendingTeamRegistrationLine("PENDING", "+919876500001", "+919876500001", "+919876500002"))

        val owner = recordingSetupOwner("https://crm.example", "ab", "c", "t")
        assertEquals(64, owner.length)
        // Moving a character between the first two parts changes the value, so they are not simply
        // joined; equal inputs give an equal value.
        assertNotEquals(owner, recordingSetupOwner("https://crm.example", "a", "bc", "t"))
        assertEquals(owner, recordingSetupOwner("https://crm.example", "ab", "c", "t"))
    }
}
