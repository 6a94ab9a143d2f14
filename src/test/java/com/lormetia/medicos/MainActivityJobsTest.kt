package com.lormetia.medicos

import android.Manifest.permission.*
import android.app.DownloadManager
import android.net.Uri
import android.os.Looper
import android.telephony.SubscriptionManager
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class MainActivityJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val origin = CrmStandIn.origin
    private val prefs = CrmPrefs(app)
    private val team = "+919876500001"
    private val teamPassword = "Medicos@2026"
    private val sim = "Jio · SIM 1"
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter, so it always follows the controller that the latest open() built.
     */
    private val activity get() = controller.get()

    /**
     * Showing dialogs come before the activity's decor view, so a label that appears both in a
     * dialog and behind it is taken from the dialog.
     */
    private fun roots() = ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView } + activity.window.decorView
    /**
     * find throws when a root has no shown match; runCatching turns that into null so
     * firstNotNullOf moves on, and tap fails only when no root has the label.
     */
    private fun tap(label: String) = roots().firstNotNullOf { runCatching { it.find<TextView>(label) }.getOrNull() }.performClick()
    /**
     * Searches only the activity window, so typing into a dialog field is not supported.
     */
    private fun type(hint: String, text: String) = activity.window.decorView.find<EditText>(hint).setText(text)
    private fun shows(text: String) = waitFor { roots().any { text in screenText(it) } }
    /**
     * Calls the web view client directly: true means the client took the URL away from the web
     * view, false means the web view keeps loading it.
     */
    private fun go(url: String) = shadowOf(activity.web).webViewClient.shouldOverrideUrlLoading(activity.web, req(url))
    /**
     * A minimal main-frame request with a gesture; m lets a test send POST for the sign-out check.
     */
    private fun req(u: String, m: String = "GET") = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(u)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = m
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * withSim registers one active subscription (id 1, slot 0, carrier Jio) before the activity is
     * built, which later shows as "Jio · SIM 1" and is stored as "subscription:1". A null clientId
     * skips the Client ID step, an empty one still taps Continue, and only MEDICOS-01 waits for
     * the company name.
     */
    private fun open(clientId: String? = "MEDICOS-01", withSim: Boolean = false) {
        if (withSim) shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierName("Jio").buildSubscriptionInfo(),
        )
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        type("CRM server", origin)
        if (clientId != null) { type("Client ID", clientId); tap("Continue") }
        if (clientId == "MEDICOS-01") shows("Lormetia Medicos")
    }

    private fun signIn(password: String = teamPassword) { type("Phone", team); type("Password", password); tap("Sign in") }

    private fun approvePhone() {
        runCatching { CrmApi(origin).login(team, teamPassword, "MEDICOS-01", installation = PhoneLoginInstallation(prefs.installationId, prefs.installationSecret)) }
        CrmStandIn.control("/stub/approve-login", JSONObject().put("deviceId", prefs.installationId))
    }

    private fun session(withSim: Boolean = false) {
        approvePhone(); open(withSim = withSim); signIn()
        waitFor { prefs.sessionToken != null }
    }

    private fun approveDevice() {
        waitFor { prefs.deviceStatus == "PENDING" }
        CrmStandIn.control("/stub/approve-device", JSONObject().put("id", prefs.deviceRecordId))
        // Pausing and resuming makes the activity look at the device record again, which is how
        // the approval reaches deviceToken.
        controller.pause().resume()
        waitFor { prefs.deviceToken != null }
    }

    @After
    fun stopSync() = CallSyncScheduler.stop(app)

    // An empty Client ID is refused; a valid one shows the company; editing it asks to Continue again.
    @Test
    fun companyCheck() {
        // An empty Client ID is typed and Continue is tapped, so no company name is awaited.
        open("")
        shows("Enter the Client ID supplied by your administrator.")
        val client = activity.window.decorView.find<EditText>("Client ID")
        client.setText("MEDICOS-01"); tap("Continue"); shows("Lormetia Medicos")
        // Editing the field after a successful check must hide the company name and bring Continue
        // back.
        client.setText("MEDICOS-02")
        assertTrue(activity.window.decorView.find<TextView>("Continue").isShown)
        assertFalse("Lormetia Medicos" in screenText(activity.window.decorView))
    }

    // A wrong password shows the CRM's error; the right one keeps the session and opens /telecaller with its cookie.
    @Test
    fun teamSignIn() {
        approvePhone(); open()
        // The wrong password is tried first, on the same screen the right one then uses.
        signIn("Medicos@2025"); shows("Wrong phone or password.")
        signIn(); waitFor { prefs.sessionToken != null }
        assertEquals("$origin/telecaller", shadowOf(activity.web).lastLoadedUrl)
        assertTrue(CookieManager.getInstance().getCookie(origin).contains("lormetia_session=${prefs.sessionToken}"))
    }

    // Cancel returns to setup; a first sign-in sends the chosen SIM, is approved on the CRM and the poll signs in.
    @Test
    fun phoneApproval() {
        open(withSim = true)
        signIn(); shows("Approve this phone")
        tap("Cancel"); shows("Phone approval cancelled.")
        tap("Continue"); shows("Lormetia Medicos")
        signIn(); shows("Approve this phone")
        tap(sim); tap("Send for approval")
        CrmStandIn.control("/stub/approve-login", JSONObject().put("deviceId", prefs.installationId))
        // idleFor moves the looper clock forward 3 s per round, so delayed polls posted by the app
        // run without real waiting.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); prefs.sessionToken != null }
        // Tapping "Jio · SIM 1" stores the key of subscription id 1.
        assertEquals("subscription:1", prefs.approvedWorkSimKey)
        assertEquals("$origin/telecaller", shadowOf(activity.web).lastLoadedUrl)
    }

    // Super Admin sign-in asks for a code; a malformed one is refused, a recovery code opens /platform.
    @Test
    fun superAdmin() {
        open(null)
        tap("Super Admin sign-in")
        type("Phone", "+919876500009"); type("Password", "Operator@2026"); tap("Sign in")
        shows("Enter the code from your authenticator app or a recovery code.")
        type("Authenticator or recovery code", "12"); tap("Verify")
        shows("Enter your 6-digit Authenticator code or a recovery code.")
        // "12" was refused above for its format; this recovery-code form is accepted.
        type("Authenticator or recovery code", "ABCD-EFGH-2345"); tap("Verify")
        waitFor { prefs.sessionToken != null }
        assertEquals("$origin/platform", shadowOf(activity.web).lastLoadedUrl)
    }

    // The web view keeps CRM pages, opens other sites outside, downloads /api/ links, opens call sync, and a POST /logout signs out.
    @Test
    fun webView() {
        session()
        assertFalse(go("$origin/telecaller/leads"))
        assertTrue(go("https://example.org/help"))
        assertEquals("https://example.org/help", shadowOf(activity).nextStartedActivity.dataString)
        go("$origin/api/v1/exports/leads.csv")
        assertEquals(1, shadowOf(app.getSystemService(DownloadManager::class.java)).requestCount)
        go("talkocrm://app/calls"); shows("Start sync")
        val web = shadowOf(activity.web).webViewClient
        // A GET to /logout must leave the session in place; only the POST below clears it.
        web.shouldInterceptRequest(activity.web, req("$origin/logout"))
        assertNotNull(prefs.sessionToken)
        web.shouldInterceptRequest(activity.web, req("$origin/logout", "POST"))
        assertNull(prefs.sessionToken)
        shows("Super Admin sign-in")
    }

    // A Team sign-in registers the work phone as PENDING; once approved, a resume stores its credential.
    @Test
    fun workPhone() {
        session()
        approveDevice()
        assertEquals("APPROVED", prefs.deviceStatus)
        // The stored expiry must lie in the future once the device is approved.
        assertTrue(prefs.deviceExpiresAt > System.currentTimeMillis())
    }

    // Start needs consent, then permissions; pause and sign out act from the call sync dialog.
    @Test
    fun callSettings() {
        session(withSim = true)
        go("talkocrm://app/calls")
        tap("Start sync"); shows("Agree to sync work SIM calls first.")
        // Consent and a SIM are both chosen before Start sync, which then asks for permissions.
        tap("I agree to sync work SIM calls with the CRM"); tap(sim); tap("Start sync")
        val r = shadowOf(activity).lastRequestedPermission
        assertTrue(READ_CALL_LOG in r.requestedPermissions)
        shadowOf(app).grantPermissions(*r.requestedPermissions)
        // Robolectric does not answer the permission request itself, so the grant is applied to
        // the shadow and the result is delivered by hand; the zeros in IntArray equal
        // PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size))
        assertTrue(prefs.syncEnabled)
        tap("Pause sync")
        assertTrue(prefs.syncPausedByUser)
        tap("Sign out")
        assertNull(prefs.sessionToken)
        shows("Super Admin sign-in")
    }

    // A ready phone starts sync on resume, but an older version's pause keeps it off.
    @Test
    fun automaticStart() {
        session(withSim = true)
        approveDevice()
        shadowOf(app).grantPermissions(READ_CALL_LOG, READ_PHONE_STATE)
        // Every gate is met, and a non-zero syncEnabledAt with sync off looks like a pause from an
        // older version, so the first resume must leave sync off; only after syncPausedByUser is
        // cleared does the next resume start it.
        prefs.hasCurrentCallSyncConsent = true; prefs.selectedAccountId = "1"; prefs.syncEnabledAt = 1
        controller.pause().resume()
        assertFalse(prefs.syncEnabled)
        prefs.syncPausedByUser = false
        controller.pause().resume()
        assertTrue(prefs.syncEnabled)
    }
}
