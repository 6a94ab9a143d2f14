/*
 * Runs the app's background jobs under Robolectric against the CRM at CrmStandIn.origin, steered
 * through its /stub control paths. Before each test, signIn logs in, approves the login and the
 * device through those controls, fetches a device credential and stores all of it in CrmPrefs. It
 * then grants call-log and phone-state permissions and registers a call-log provider. Tests start
 * work through CallSyncScheduler, CallWatchService or MobileSignOut and poll with waitFor on
 * preferences or server state. stop halts the scheduler and the service so that no work runs into
 * the next test.
 */
package com.lormetia.medicos

import android.Manifest.permission.*
import android.app.NotificationManager
import android.content.*
import android.database.MatrixCursor
import android.net.Uri
import android.provider.*
import android.provider.CallLog.Calls as C
import android.provider.DocumentsContract.Document.*
import android.telecom.*
import android.telephony.*
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import org.json.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.*
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/**
 * Every query calls q afresh, so the rows can depend on test state at query time, such as
 * callCount or a released permission; all writes are ignored.
 */
class Rows(val q: () -> android.database.Cursor) : ContentProvider() {
    override fun onCreate() = true
    override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = q()
    override fun getType(u: Uri): String? = null
    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun delete(u: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val resolver = app.contentResolver
    private val origin = CrmStandIn.origin
    /**
     * Rounded down to whole seconds to survive second-precision file names, and 3,000,000 ms in
     * the past, so even at(250) = t0 + 2,500,000 lies before now.
     */
    private val t0 = System.currentTimeMillis() / 1000 * 1000 - 3_000_000
    private val me = "+919876500001"
    /**
     * One lead in three written forms; each should normalize to "+9198123000NN".
     */
    private val leads = listOf("+919812300001", "09812300002", "98123 00003")
    private lateinit var prefs: CrmPrefs
    private var service: ServiceController<CallWatchService>? = null
    /**
     * The call-log provider reads this on every query, so a test can raise it before the first
     * sync.
     */
    private var callCount = 2

    /**
     * Call n starts n × 10 s after t0; for example, call 2 starts at t0 + 20,000.
     */
    private fun at(id: Int) = t0 + id * 10_000L
    private fun cursor(cols: Array<String>, rows: List<Array<Any>>) = MatrixCursor(cols).apply { rows.forEach { addRow(it) } }
    private fun JSONArray.objs() = (0 until length()).map(::getJSONObject)
    private fun state() = CrmStandIn.control("/stub/state")
    private fun ctl(path: String, vararg kv: Pair<String, String>) = CrmStandIn.control(path, JSONObject(mapOf(*kv)))
    /**
     * Only the calls on the server that carry this device's record id.
     */
    private fun mine() = state().getJSONArray("calls").objs().filter { it["deviceRecordId"] == prefs.deviceRecordId }
    private fun watch() = Robolectric.buildService(CallWatchService::class.java).create().startCommand(0, 1).also { service = it }
    /**
     * Takes lastSuccessAt before queuing and waits for a later value, so it returns only after a
     * sync that finished after this call.
     */
    private fun sync() = prefs.lastSuccessAt.let { before -> CallSyncScheduler.soon(app); waitFor { prefs.lastSuccessAt > before } }

    @Before
    fun signIn() {
        prefs = CrmPrefs(app)
        val i = PhoneLoginInstallation(prefs.installationId, prefs.installationSecret, "1", "Work SIM", "Pixel")
        val api = CrmApi(origin)
        // When the login needs phone approval, the control path approves it and checkPhoneApproval
        // supplies the session instead.
        val l = try { api.login(me, "Medicos@2026", "MEDICOS-01", installation = i) } catch (e: PhoneApprovalRequired) {
            ctl("/stub/approve-login", "deviceId" to i.deviceId)
            api.checkPhoneApproval("MEDICOS-01", e.factor, i)
        }
        val d = api.register(l.token, i.deviceId, me, i.installationSecret)
        ctl("/stub/approve-device", "id" to d.id)
        val c = api.credential(l.token, d.id, i.installationSecret)
        prefs.apply {
            origin = CrmStandIn.origin; clientId = l.clientId; companyCode = l.companyCode; sessionToken = l.token; sessionExpiresAt = l.expiresAt
            userId = l.userId; profilePhone = l.profilePhone; homePath = l.homePath; phoneLoginVerified = true
            deviceRecordId = d.id; deviceStatus = "APPROVED"; linePhone = d.linePhone; deviceToken = c.token
            deviceExpiresAt = c.expiresAt; selectedAccountId = "1"; hasCurrentCallSyncConsent = true
            // syncEnabledAt lies 600,000 ms before t0, so every generated call starts after it.
            syncEnabled = true; syncEnabledAt = t0 - 600_000
        }
        shadowOf(app).grantPermissions(READ_CALL_LOG, READ_PHONE_STATE)
        val cols = arrayOf(C._ID, C.NUMBER, C.DATE, C.DURATION, C.TYPE, C.PHONE_ACCOUNT_ID)
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, Rows {
            // Rows 1..callCount cycle through the three leads at at(id), 30 s, type 2 (outgoing),
            // account "1". Row 1001 has a number that is not a lead, and row 1002 is an incoming
            // call on account "2"; callSync expects neither to be sent.
            cursor(cols, (1..callCount).map { arrayOf<Any>(it, leads[(it - 1) % 3], at(it), 30, 2, "1") } +
                listOf(arrayOf(1001, "+919812300004", at(1), 30, 2, "1"), arrayOf(1002, leads[0], at(2), 30, 1, "2")))
        })
    }

    @After
    fun stop() {
        CallSyncScheduler.stop(app)
        service?.destroy()
    }

    // Only lead calls of the work SIM reach the CRM, in batches; without call log permission nothing is sent.
    @Test
    fun callSync() {
        callCount = 250
        // With READ_CALL_LOG denied, the sync has to end with a message and leave the server
        // empty.
        shadowOf(app).denyPermissions(READ_CALL_LOG)
        CallSyncScheduler.soon(app)
        waitFor { prefs.lastResult.startsWith("Call log permission is unavailable") }
        assertEquals(0, mine().size)
        shadowOf(app).grantPermissions(READ_CALL_LOG)
        CallSyncScheduler.start(app)
        waitFor { prefs.lastSuccessAt > 0 }
        // Exactly sourceIds 1 to 250 arrive, so rows 1001 and 1002 were left out.
        assertEquals((1..250).map { "$it" }, mine().map { it.getString("sourceId") }.sortedBy(String::toInt))
        assertTrue(prefs.lastResult, prefs.lastResult.endsWith(" already in CRM."))
        // matchingCalls, given the lead phones, picks the same 250 calls from the call log.
        assertEquals(250, matchingCalls(app, prefs, CrmApi(origin).leadPhones(prefs.deviceToken!!), 0).length())
    }

    // The file named for a call is attached to it; a lost folder permission asks for the folder again.
    @Test
    fun recordingImport() {
        val tree = DocumentsContract.buildTreeDocumentUri("test.docs", "rec")
        // The name holds lead 0's digits and the local time of at(1), so it matches sourceId 1.
        val name = "Call_9812300001_" + SimpleDateFormat("yyyyMMdd_HHmmss").format(at(1)) + ".m4a"
        // Only document "a" can be opened.
        shadowOf(resolver).registerInputStreamSupplier(DocumentsContract.buildDocumentUriUsingTree(tree, "a")) { ByteArray(1000) { 7 }.inputStream() }
        ShadowContentResolver.registerProviderInternal("test.docs", Rows {
            // Listing throws once the persisted permission is released.
            if (resolver.persistedUriPermissions.isEmpty()) throw SecurityException("revoked")
            // File "b" is audio with some content, so it is read, but its number and old time
            // match no call.
            cursor(arrayOf(COLUMN_DOCUMENT_ID, COLUMN_DISPLAY_NAME, COLUMN_SIZE), listOf(arrayOf("a", name, 1000), arrayOf("b", "Call_9812399999_20200101_000000.m4a", 1000)))
        })
        val read = Intent.FLAG_GRANT_READ_URI_PERMISSION
        resolver.takePersistableUriPermission(tree, read)
        prefs.recordingFolderUri = tree.toString()
        sync()
        assertEquals(listOf("1" to 1000), mine().filter { !it.isNull("recording") }.map { it.getString("sourceId") to it.getJSONObject("recording").getInt("size") })
        // callCount is 2, so two calls are eligible and one gets a file.
        assertEquals("1 attached now, 0 already attached, 1 call without a matching file, 2 audio files read.", prefs.lastRecordingResult)
        resolver.releasePersistableUriPermission(tree, read)
        CallSyncScheduler.soon(app)
        // A lost permission must clear the stored folder.
        waitFor { prefs.recordingFolderUri.isEmpty() }
        assertTrue(prefs.lastRecordingResult, prefs.lastRecordingResult.contains("Choose it again"))
    }

    // One notification per pending follow-up of the CRM; a finished one is cleared on the next sync.
    @Test
    fun followUps() {
        val nm = app.getSystemService(NotificationManager::class.java)!!
        val tags = { nm.activeNotifications.map { it.tag }.toSet() }
        val tag = { c: JSONObject -> "follow-up:${prefs.userId}:${c["id"]}" }
        // Pending tags are recomputed from server state, so they can be compared after each sync.
        val pending = { state().getJSONArray("calls").objs().filter { it["userId"] == prefs.userId && it["followUpDone"] == false }.map(tag).toSet() }
        sync()
        assertEquals(pending(), tags())
        val done = mine().first()
        ctl("/stub/follow-up-done", "callId" to done.getString("id"))
        sync()
        // The finished follow-up's notification is gone, and the rest still match the server.
        assertFalse(tag(done) in tags())
        assertEquals(pending(), tags())
    }

    // A call ending (off-hook, then idle) queues a sync.
    @Test
    fun callWatch() {
        // watch starts the service; its TelephonyManager shadow drives the call-state changes.
        val telephony = shadowOf(watch().get().getSystemService(TelephonyManager::class.java))
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        waitFor { prefs.lastSuccessAt > 0 }
        assertEquals(2, mine().size)
    }

    // A dial request from the CRM web is placed on the work SIM and reported STARTED.
    @Test
    fun webCall() {
        // Subscription 1, phone account "1" and CALL_PHONE give the dial request a work SIM to
        // call on.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo())
        val telecom = app.getSystemService(TelecomManager::class.java)!!
        telecom.registerPhoneAccount(PhoneAccount.builder(PhoneAccountHandle(ComponentName(app, "Sim"), "1"), "Work SIM").setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).setIsEnabled(true).build())
        shadowOf(app).grantPermissions(CALL_PHONE)
        prefs.webCallingEnabled = true
        val id = ctl("/stub/dial", "userId" to prefs.userId, "leadPhone" to "+919812300002").getString("requestId")
        watch()
        waitFor { state().getJSONArray("dialRequests").objs().any { it["id"] == id && it["status"] == "STARTED" } }
        // onlyOutgoingCall also checks that exactly one call was placed.
        val call = shadowOf(telecom).onlyOutgoingCall
        assertEquals("+919812300002", call.address.schemeSpecificPart)
        assertEquals("1", call.phoneAccount.id)
    }

    // Sign-out clears the phone at once; the queued worker retires credential and session on the CRM.
    @Test
    fun signOut() {
        // Tokens are read first because sign-out clears them at once.
        val (s, d) = prefs.sessionToken!! to prefs.deviceToken!!
        MobileSignOut.start(app)
        assertNull(prefs.sessionToken)
        assertNull(prefs.deviceToken)
        assertFalse(prefs.syncEnabled)
        // An empty pending list means the worker finished every entry.
        waitFor { prefs.pendingSignOutIds().isEmpty() }
        val stored = state()
        assertTrue("\"$d\"" in stored["revokedDeviceTokens"].toString())
        assertTrue("\"$s\"" in stored["revokedSessions"].toString())
    }

    // A credential the CRM no longer accepts ends sync and asks to reconnect instead of retrying.
    @Test
    fun revokedCredential() {
        // The credential is revoked on the server before sync starts, so the sync's first use of
        // it is refused.
        CrmApi(origin).revokeDeviceCredential(prefs.deviceToken!!)
        CallSyncScheduler.start(app)
        waitFor { prefs.lastResult.startsWith("Phone access ended") }
        assertEquals("RECONNECT_REQUIRED", prefs.deviceStatus)
        assertNull(prefs.deviceToken)
        assertFalse(prefs.syncEnabled)
    }

    // uploadRecording refuses a non-digit call id, an empty file or a non-audio name without any request.
    @Test
    fun uploadChecks() {
        // Port 1 serves nothing, so a request would throw something other than
        // IllegalArgumentException and fail the check.
        val api = CrmApi("https://localhost:1")
        listOf(Triple("1a", "a.m4a", 5L), Triple("1", "a.m4a", 0L), Triple("1", "a.txt", 5L)).forEach { (id, name, size) ->
            assertThrows(IllegalArgumentException::class.java) { api.uploadRecording("t", id, Uri.EMPTY, name, size, resolver) }
        }
    }

    // A 2xx reply without ok:true, or an error status, gives ApiException with the status.
    @Test
    fun envelope() {
        // Replies 200 with an 11-byte body that has no ok:true, so the status seen is 200.
        val s = HttpServer.create(InetSocketAddress(0), 0).apply { createContext("/") { it.sendResponseHeaders(200, 11); it.responseBody.use { b -> b.write("""{"data":[]}""".toByteArray()) } }; start() }
        assertEquals(200, assertThrows(ApiException::class.java) { CrmApi("http://localhost:${s.address.port}").leadPhones("x") }.status)
        s.stop(0)
        // The CRM refuses the token "x", giving 401.
        assertEquals(401, assertThrows(ApiException::class.java) { CrmApi(origin).leadPhones("x") }.status)
    }
}
