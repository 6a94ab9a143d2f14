/*
 * Drives the app's single screen through setup and sign-in, phone approval, the operator code
 * check and the CRM web view, and hands call sync to CallSyncScheduler. Each screen is built in
 * code and swapped in with show or setContentView, which bumps the screen counter so callbacks
 * from an older screen can tell they are stale. Network work goes through inBackground on one
 * shared thread, and its results are handled on the UI thread, where the device handlers recheck
 * the session token before storing anything in CrmPrefs. onResume reruns device registration, the
 * pending approval check and the automatic sync start, so each of them returns early when there is
 * nothing to do.
 */
package com.lormetia.medicos

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.CallLog
import android.provider.Settings
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

/**
 * The launcher screen: setup and sign-in, phone approval, the Super Admin code check, the CRM web
 * view and the call sync settings. Views are built in code; network calls run on [background].
 */
class MainActivity : Activity() {
    /**
     * Set only by openCrm, so other code must check that it is initialized, as onBackPressed does.
     */
    lateinit var web: WebView
    /**
     * Lazy, because the Activity has no usable context while its fields are being constructed.
     */
    private val prefs by lazy { CrmPrefs(this) }
    /**
     * Main-thread handler used to delay the next phone approval poll.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Bumped whenever a screen replaces the content; an approval screen polls only while current.
    private var screen = 0
    /**
     * The open call sync dialog; it is dismissed before each rebuild and on sign-out, so only one
     * is shown at a time.
     */
    private var settings: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MobileSignOut.resume(this)
        // A stored token counts only while its expiry lies in the future; otherwise the setup
        // screen starts over.
        if (sessionLive()) openCrm() else showSetup()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume; registerDevice and checkPendingDevice return early without a token
        // or the state they need, so repeated resumes send no requests.
        registerDevice()
        checkPendingDevice()
        autoStartSync()
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Web history is used only while the web view is attached; on setup screens back leaves
        // the Activity.
        if (::web.isInitialized && web.parent != null && web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    /**
     * Example: a token whose expiresAt lies 1000 ms in the past gives false, so onCreate shows
     * setup instead of the CRM.
     */
    private fun sessionLive() = prefs.sessionToken != null && prefs.sessionExpiresAt > System.currentTimeMillis()

    private fun granted(permission: String) = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private fun hasCallPermissions() = granted(Manifest.permission.READ_CALL_LOG) && granted(Manifest.permission.READ_PHONE_STATE)

    /** Runs [work] off the main thread, then [done] with its result on the UI thread. */
    private fun <T> inBackground(work: () -> T, done: (Result<T>) -> Unit) {
        // One thread serves every request, so requests run one at a time in the order they were
        // submitted.
        background.execute {
            // runCatching turns any thrown error into a failed Result, so the shared thread keeps
            // running and done always receives a result.
            val result = runCatching(work)
            // done runs even when another screen has since been shown; callers check the screen
            // number or their own flags.
            runOnUiThread { done(result) }
        }
    }

    /**
     * An ApiException carries a message meant for the user; any other failure, such as a network
     * error, gets one generic text.
     */
    private fun failureText(e: Throwable) =
        if (e is ApiException) e.message.orEmpty() else "Could not reach the CRM. Check the connection and try again."

    private fun column(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        views.forEach(::addView)
    }

    private fun label(text: CharSequence) = TextView(this).apply { this.text = text }

    private fun errorLine(text: String = "") = label(text).apply { setTextColor(Color.RED) }

    private fun field(hint: String, value: String, type: Int) = EditText(this).apply {
        this.hint = hint
        inputType = type
        setText(value)
    }

    private fun button(text: String, click: () -> Unit = {}) = Button(this).apply {
        this.text = text
        setOnClickListener { click() }
    }

    /** Shows [content] as the whole screen and returns the new screen number. */
    private fun show(content: LinearLayout): Int {
        content.setPadding(48, 48, 48, 48)
        setContentView(ScrollView(this).apply { addView(content) })
        // Pre-increment returns the new number, which the approval screen keeps and compares
        // against before each poll.
        return ++screen
    }

    /** The setup screen; a rebuild keeps the server and Client ID typed so far. */
    private fun showSetup(
        message: String = "",
        platformMode: Boolean = false,
        serverText: String = prefs.origin.ifBlank { BuildConfig.CRM_ORIGIN },
        clientText: String = prefs.clientId,
    ) {
        // Ref holders let the click handlers, SetupTextWatcher and showSetupInvalidateCompany
        // share one mutable value across closures.
        val verifiedCompany = Ref.ObjectRef<ClientCompany>()
        // Marks a company lookup whose reply is still wanted; invalidate clears it so a late reply
        // is dropped.
        val resolving = Ref.BooleanRef()
        // Blocks a second request from Continue or Sign in while one is in flight.
        val busy = Ref.BooleanRef()
        val logo = ImageView(this).apply {
            setImageResource(R.drawable.talkocrm_logo)
            adjustViewBounds = true
        }
        val server = field("CRM server", serverText, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        val client = field("Client ID", clientText, InputType.TYPE_CLASS_TEXT)
        val continueButton = button("Continue")
        val clientField = column(client, continueButton)
        val companyName = label("")
        val changeCompany = button("Change company")
        val verified = column(companyName, changeCompany)
        val phone = field("Phone", "", InputType.TYPE_CLASS_PHONE)
        val password = field("Password", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val reveal = button("Show")
        val submit = button("Sign in")
        val credentials = column(phone, password, reveal, submit)
        val error = errorLine()
        // Switching modes rebuilds the whole screen, carrying over the typed server and Client ID
        // but not the phone or password.
        val mode = button(if (platformMode) "Team sign-in" else "Super Admin sign-in") {
            showSetup("", !platformMode, server.text.toString(), client.text.toString())
        }
        show(column(logo, server, clientField, verified, credentials, error, mode))

        val invalidate = {
            showSetupInvalidateCompany(
                this, verifiedCompany, resolving, busy, password, reveal, error, clientField, platformMode,
                verified, credentials, submit, client, server, phone, changeCompany, continueButton,
            )
        }
        // Starts in the Client ID step, or in the credentials step in Super Admin mode, with
        // company and credentials views set accordingly.
        invalidate()
        val watcher = SetupTextWatcher(
            this, verifiedCompany, resolving, busy, password, reveal, error, clientField, platformMode,
            verified, credentials, submit, client, server, phone, changeCompany, continueButton,
        )
        // Edits to either field go to SetupTextWatcher, which is given the same state as
        // invalidate.
        listOf(server, client).forEach { it.addTextChangedListener(watcher) }
        // Set after invalidate, which clears the error line, so the message passed in stays
        // visible.
        error.text = message

        // Null when cleanCrmOrigin rejects the text; the error line then explains it and the
        // caller returns.
        fun origin() = cleanCrmOrigin(server.text.toString(), BuildConfig.DEBUG)
            .also { if (it == null) error.text = "Enter the CRM server address (https://…)." }

        changeCompany.setOnClickListener { invalidate() }
        reveal.setOnClickListener {
            // The transformation method is the visibility state: a PasswordTransformationMethod
            // means hidden.
            val hidden = password.transformationMethod is PasswordTransformationMethod
            password.transformationMethod = if (hidden) null else PasswordTransformationMethod.getInstance()
            reveal.text = if (hidden) "Hide" else "Show"
        }
        continueButton.setOnClickListener {
            if (busy.element) return@setOnClickListener
            val origin = origin() ?: return@setOnClickListener
            val clientId = client.text.toString()
            busy.element = true
            resolving.element = true
            error.text = ""
            // The Client ID goes as typed; the ClientCompany in the reply supplies the id used at
            // sign-in.
            inBackground({ CrmApi(origin).company(clientId) }) { result ->
                busy.element = false
                // If invalidate ran while the lookup was in flight, resolving is false and the
                // reply is dropped.
                if (!resolving.element) return@inBackground
                resolving.element = false
                result.onSuccess { company ->
                    verifiedCompany.element = company
                    companyName.text = company.name
                    clientField.visibility = View.GONE
                    verified.visibility = View.VISIBLE
                    credentials.visibility = View.VISIBLE
                }.onFailure { error.text = failureText(it) }
            }
        }
        submit.setOnClickListener {
            if (busy.element) return@setOnClickListener
            val origin = origin() ?: return@setOnClickListener
            val company = verifiedCompany.element
            // Team sign-in needs a verified company; Super Admin sign-in sends no Client ID, so
            // clientId stays empty.
            if (!platformMode && company == null) return@setOnClickListener
            val clientId = company?.clientId.orEmpty()
            val phoneText = phone.text.toString()
            val passwordText = password.text.toString()
            busy.element = true
            error.text = ""
            inBackground({
                // Only Team sign-in sends this phone's installation proof.
                if (platformMode) CrmApi(origin).login(phoneText, passwordText, platform = true)
                else CrmApi(origin).login(phoneText, passwordText, clientId, installation = installation(origin, clientId, phoneText))
            }) { result ->
                busy.element = false
                result.onSuccess { signIn(origin, it, platformMode, company?.name.orEmpty()) }.onFailure {
                    // A required phone approval opens the approval screen only for Team sign-in,
                    // where company is set; an MFA challenge opens the code screen; any other
                    // failure is shown inline.
                    when (it) {
                        is PhoneApprovalRequired if company != null -> showPhoneApproval(origin, company, it.factor)
                        is OperatorMfaRequired -> showOperatorCode(origin, it.challenge)
                        else -> error.text = failureText(it)
                    }
                }
            }
        }
    }

    /** This phone's proof; the remembered SIM is sent again only for the setup it was approved for. */
    private fun installation(origin: String, clientId: String, phone: String): PhoneLoginInstallation {
        // When mayReuseRememberedPhoneSetup says no, empty SIM id and label are sent, so a SIM
        // approved for another server, company or phone is not offered again.
        val reuse = mayReuseRememberedPhoneSetup(
            prefs.rememberedSetupOrigin, prefs.rememberedSetupClientId, prefs.rememberedSetupPhone, origin, clientId, phone,
        )
        return PhoneLoginInstallation(
            prefs.installationId,
            prefs.installationSecret,
            simAccountId = if (reuse) prefs.selectedAccountId else "",
            simLabel = if (reuse) prefs.rememberedSimLabel else "",
            label = Build.MODEL.orEmpty(),
        )
    }

    private fun signIn(origin: String, result: LoginResult, operator: Boolean, companyName: String) {
        // Stored before openCrm, which reads the origin, homePath and token from prefs to set the
        // cookie and load the page.
        prefs.origin = origin
        prefs.clientId = result.clientId
        prefs.companyCode = result.companyCode
        prefs.companyName = companyName
        prefs.sessionToken = result.token
        prefs.sessionExpiresAt = result.expiresAt
        prefs.sessionOperator = operator
        prefs.userId = result.userId
        prefs.profilePhone = result.profilePhone
        prefs.homePath = result.homePath
        prefs.phoneLoginVerified = result.phoneVerified
        openCrm()
        // Super Admin sessions never register a work phone.
        if (!operator) registerDevice()
    }

    /** Account ids of the latest calls, newest first; empty without call log access. */
    private fun recentCallAccounts(): List<String> {
        // Without call log access an empty list goes to simAccountChoices.
        if (!granted(Manifest.permission.READ_CALL_LOG)) return emptyList()
        val ids = mutableListOf<String>()
        // A failed query is swallowed, leaving whatever ids were read before the failure.
        runCatching {
            contentResolver.query(
                CallLog.Calls.CONTENT_URI, arrayOf(CallLog.Calls.PHONE_ACCOUNT_ID), null, null, "${CallLog.Calls.DATE} DESC",
            )?.use { while (ids.size < 20 && it.moveToNext()) ids += it.getString(0).orEmpty() }
        }
        // At most 20 rows are read, newest first; null ids become blank and are dropped, then
        // duplicates go in first-seen order. Example: rows a, blank, a, b give a, b.
        return ids.filter(String::isNotBlank).distinct()
    }

    /** The work SIM choices as radio buttons tagged with their choice; the selected one is checked. */
    private fun simButtons(accounts: Map<String, SimAccountInfo>, choose: (SimAccountChoice) -> Unit = {}) = RadioGroup(this).apply {
        simAccountChoices(recentCallAccounts(), accounts, prefs.selectedAccountId).forEach { choice ->
            addView(RadioButton(this@MainActivity).apply {
                // Each button needs its own id for the RadioGroup to keep one selection and for
                // checkedRadioButtonId to find it.
                id = View.generateViewId()
                text = choice.label
                // The tag carries the choice so Send can read it back from the checked button.
                tag = choice
                isChecked = choice.id == prefs.selectedAccountId
                setOnCheckedChangeListener { _, on -> if (on) choose(choice) }
            })
        }
    }

    private fun showPhoneApproval(origin: String, company: ClientCompany, challenge: PhoneApprovalChallenge) {
        fun back(message: String) = showSetup(message, serverText = origin, clientText = company.clientId)
        // closed marks a cancel by the user; factor holds the latest challenge and is replaced
        // when the CRM sends a new one.
        val closed = Ref.BooleanRef()
        val factor = Ref.ObjectRef<PhoneApprovalChallenge>().apply { element = challenge }
        val accounts = readSimAccounts(this)
        // Stays null until Send, so polls for a phone needing no setup send empty SIM fields.
        var chosen: SimAccountChoice? = null
        val sims = simButtons(accounts)
        val send = button("Send for approval")
        val status = label(if (challenge.setupRequired) "Choose the work SIM of this phone, then send it for approval." else "Waiting for approval.")
        val content = column(
            label("Approve this phone"),
            label("Phone: ${challenge.phone}"),
            label("The request expires at ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(challenge.expiresAt))}."),
            status,
        )
        if (challenge.setupRequired) {
            content.addView(sims)
            content.addView(send)
        }
        content.addView(button("Cancel") {
            closed.element = true
            back("Phone approval cancelled.")
        })
        val shown = show(content)
        // shown is this screen's number; active is called before each poll, and polling stops once
        // it returns false.
        val active = PhoneApprovalSimChooser(closed, this, { screen == shown }, factor)

        // Each poll schedules the next only after its reply arrives, 3 seconds later, so polls
        // never overlap.
        fun poll() {
            if (!active()) {
                // Only expiry is reported here; cancel and a newer screen have already moved on.
                if (screen == shown && !closed.element && !isFinishing && !isDestroyed) {
                    back("Phone verification expired. Sign in again.")
                }
                return
            }
            val sim = chosen
            val proof = PhoneLoginInstallation(
                prefs.installationId, prefs.installationSecret, sim?.id.orEmpty(), sim?.label.orEmpty(), Build.MODEL.orEmpty(),
            )
            inBackground({ CrmApi(origin).checkPhoneApproval(company.clientId, factor.element, proof) }) { result ->
                if (closed.element || screen != shown) return@inBackground
                // SIM memory is written only when the user picked a SIM; approvals without setup
                // keep the earlier values.
                result.onSuccess {
                    if (sim != null) {
                        prefs.rememberedSetupOrigin = origin
                        prefs.rememberedSetupClientId = company.clientId
                        prefs.rememberedSetupPhone = challenge.phone
                        prefs.rememberedSimLabel = sim.label
                        prefs.selectedAccountId = sim.id
                        // Blank when phoneApprovalSimKey finds no key for the chosen account.
                        prefs.approvedWorkSimKey = phoneApprovalSimKey(sim.id, accounts).orEmpty()
                    }
                    signIn(origin, it, false, company.name)
                }.onFailure {
                    // A new challenge replaces the old one and polling goes on; a 401 returns to
                    // setup with its message; any other failure, network errors included, retries
                    // after 3 seconds.
                    when {
                        it is PhoneApprovalRequired -> factor.element = it.factor
                        it is ApiException && it.status == 401 -> return@inBackground back(failureText(it))
                    }
                    handler.postDelayed({ poll() }, 3_000)
                }
            }
        }

        send.setOnClickListener {
            // With no button checked the lookup gives null, chosen stays null and the poll sends
            // empty SIM fields.
            chosen = sims.findViewById<RadioButton>(sims.checkedRadioButtonId)?.tag as? SimAccountChoice
            send.isEnabled = false
            // All SIM buttons are disabled so the choice sent cannot change while approval is
            // pending.
            for (i in 0 until sims.childCount) sims.getChildAt(i).isEnabled = false
            status.text = "Waiting for approval."
            poll()
        }
        // Without setup, polling starts at once; otherwise it waits for Send.
        if (!challenge.setupRequired) poll()
    }

    private fun showOperatorCode(origin: String, challenge: OperatorMfaChallenge) {
        // Keeps a second Verify from being sent while one is in flight.
        val busy = Ref.BooleanRef()
        val code = field("Authenticator or recovery code", "", InputType.TYPE_CLASS_TEXT)
        val error = errorLine()
        val verify = button("Verify") {
            if (!busy.element) {
                busy.element = true
                error.text = ""
                val text = code.text.toString()
                inBackground({ CrmApi(origin).verifyOperatorMfa(challenge, text) }) { result ->
                    busy.element = false
                    // A verified code signs in as operator, with no company name.
                    result.onSuccess { signIn(origin, it, true, "") }.onFailure { error.text = failureText(it) }
                }
            }
        }
        show(column(label("Enter the code from your authenticator app or a recovery code."), code, verify, error))
    }

    private fun openCrm() {
        // The session reaches the web view as a cookie, named by sessionCookieName from homePath,
        // before the first page load.
        CookieManager.getInstance().setCookie(
            prefs.origin, "${sessionCookieName(prefs.homePath)}=${prefs.sessionToken}; Path=/; Secure",
        )
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // Multiple windows need onCreateWindow below to supply a view for each new window.
        web.settings.setSupportMultipleWindows(true)
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                // nativeAppDestination picks the links that open native screens: "calls" opens the
                // sync dialog and "settings" opens this app's system settings page.
                when (nativeAppDestination(uri.toString())) {
                    "calls" -> showCallSettings()
                    "settings" -> openExternal(Uri.fromParts("package", packageName, null), Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    else -> when {
                        // Other origins leave the app, same-origin paths under /api/ are
                        // downloaded, and the rest load in the web view through return false.
                        !sameOrigin(uri) -> openExternal(uri)
                        uri.path.orEmpty().startsWith("/api/") ->
                            enqueueDownload(uri.toString(), "application/octet-stream", null, view.settings.userAgentString)
                        else -> return false
                    }
                }
                return true
            }

            // Runs on a WebView thread; the CRM's own sign-out form also signs this phone out.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                // Returning null lets the WebView send the sign-out request itself; this code only
                // also signs the phone out.
                if (isSignOutForm(request.method, request.url.path.orEmpty(), prefs.homePath) && sameOrigin(request.url)) {
                    // showSetup replaces the web view, so the page after the sign-out form is
                    // never shown.
                    runOnUiThread {
                        MobileSignOut.start(this@MainActivity)
                        showSetup()
                    }
                }
                return null
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                // The new window gets its own client and is not added to any layout.
                val window = WebView(this@MainActivity).apply { webViewClient = CreateWindowWebViewClient(this@MainActivity) }
                (resultMsg.obj as WebView.WebViewTransport).webView = window
                resultMsg.sendToTarget()
                return true
            }
        }
        web.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            enqueueDownload(url, mimeType, contentDisposition, userAgent)
        }
        setContentView(web)
        // Counted as a new screen, so an approval poll still pending stops.
        screen++
        web.loadUrl(prefs.origin + prefs.homePath)
    }

    fun sameOrigin(uri: Uri): Boolean = "${uri.scheme}://${uri.authority}".equals(prefs.origin, ignoreCase = true)

    fun enqueueDownload(url: String, mimeType: String?, contentDisposition: String?, userAgent: String?) {
        // Copies the web view's cookies for the URL so the download runs in the same session; the
        // file goes to the public Downloads folder under the name URLUtil.guessFileName gives.
        val request = DownloadManager.Request(Uri.parse(url))
            .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
            .addRequestHeader("User-Agent", userAgent)
            .setMimeType(mimeType)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType))
        (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    }

    fun openExternal(uri: Uri) = openExternal(uri, Intent.ACTION_VIEW)

    private fun openExternal(uri: Uri, action: String) {
        try {
            // Used for both links and app settings; a missing handler is ignored.
            startActivity(Intent(action, uri))
        } catch (_: ActivityNotFoundException) {
            // Nothing on this phone opens it.
        }
    }

    /** Registers this phone as the Team user's work phone once a live session has none. */
    private fun registerDevice() {
        val token = prefs.sessionToken ?: return
        // automaticRegistrationPhone returns the phone to register, or null when no registration
        // is due, which ends here.
        val phone = automaticRegistrationPhone(
            prefs.homePath, prefs.profilePhone, true, prefs.sessionExpiresAt, System.currentTimeMillis(),
            prefs.userId, prefs.deviceRecordId, prefs.deviceStatus,
        ) ?: return
        // Prefs values are read on the UI thread before the request runs on the background thread.
        val api = CrmApi(prefs.origin)
        val installationId = prefs.installationId
        val secret = prefs.installationSecret
        inBackground({ api.register(token, installationId, phone, secret) }) { result ->
            val record = result.getOrNull() ?: return@inBackground
            // The reply is dropped if the session changed while the request ran, such as after a
            // sign-out.
            if (prefs.sessionToken != token) return@inBackground
            prefs.deviceRecordId = record.id
            prefs.deviceStatus = record.status
            prefs.linePhone = record.linePhone
            // Only an approved record fetches a credential now; a pending one is looked up again
            // by checkPendingDevice on later resumes.
            if (record.status == "APPROVED") fetchCredential(api, token, record.id)
        }
    }

    /** While the registration waits for approval, looks it up again; errors wait for the next resume. */
    private fun checkPendingDevice() {
        val token = prefs.sessionToken ?: return
        // Only a registration still marked PENDING under a live session is looked up.
        if (prefs.deviceStatus != "PENDING" || !sessionLive()) return
        val api = CrmApi(prefs.origin)
        val recordId = prefs.deviceRecordId
        inBackground({ api.myDevices(token).firstOrNull { it.id == recordId } }) { result ->
            val record = result.getOrNull() ?: return@inBackground
            // Ignored if the session or the record changed while the request ran.
            if (prefs.sessionToken != token || prefs.deviceRecordId != recordId) return@inBackground
            // When pendingTeamRegistrationLine returns null the stored status is left unchanged.
            if (pendingTeamRegistrationLine(prefs.deviceStatus, prefs.profilePhone, prefs.linePhone, record.linePhone) == null) return@inBackground
            // Other statuses are stored as they come; APPROVED is stored only by fetchCredential,
            // once a credential has arrived.
            if (record.status == "APPROVED") fetchCredential(api, token, record.id) else prefs.deviceStatus = record.status
        }
    }

    private fun fetchCredential(api: CrmApi, token: String, recordId: String) {
        val secret = prefs.installationSecret
        inBackground({ api.credential(token, recordId, secret) }) { result ->
            val credential = result.getOrNull() ?: return@inBackground
            if (prefs.sessionToken != token) return@inBackground
            prefs.deviceToken = credential.token
            prefs.deviceExpiresAt = credential.expiresAt
            prefs.deviceStatus = "APPROVED"
            // A new credential may complete the sync preconditions, so the start check runs again.
            autoStartSync()
        }
    }

    private fun autoStartSync() {
        val now = System.currentTimeMillis()
        val accounts = readSimAccounts(this)
        // Every input of the automatic start rule is read afresh; foreground is true because this
        // runs only from the visible Activity.
        val state = AutoSyncState(
            companySessionActive = sessionLive() && !prefs.sessionOperator,
            foreground = true,
            setupComplete = prefs.hasCurrentCallSyncConsent && prefs.linePhone.isNotBlank() && prefs.selectedAccountId.isNotBlank(),
            deviceStatus = prefs.deviceStatus,
            hasDeviceCredential = prefs.deviceToken != null,
            deviceExpiresAt = prefs.deviceExpiresAt,
            now = now,
            hasCallPermissions = hasCallPermissions(),
            hasWorkSim = if (prefs.approvedWorkSimKey.isBlank()) prefs.selectedAccountId in accounts
            else approvedWorkSimIsPresent(prefs.approvedWorkSimKey, true, accounts),
            pausedByUser = prefs.syncPausedByUser,
            syncEnabled = prefs.syncEnabled,
        )
        // When shouldStartAutomaticSync agrees, syncEnabledAt records the moment sync was turned
        // on.
        if (shouldStartAutomaticSync(state)) {
            prefs.syncEnabled = true
            prefs.syncEnabledAt = now
            CallSyncScheduler.start(this)
        }
        // Runs whether or not sync started here; the onboarding returns early unless sync is on.
        showRecordingOnboarding()
    }

    /** Once per recordingSetupOwner, suggests the recording folder when sync runs without one. */
    private fun showRecordingOnboarding() {
        // Example: sync on, no folder chosen and no onboarding shown yet for the current
        // recordingSetupOwner is the only case that shows the dialog.
        if (!prefs.syncEnabled || prefs.recordingFolderUri.isNotBlank() || prefs.recordingOnboardingShown) return
        // Marked before the dialog appears, so dismissing it with Later does not bring it back on
        // the next resume.
        prefs.recordingOnboardingShown = true
        AlertDialog.Builder(this)
            .setTitle("Call recordings")
            .setMessage("Choose the folder where your phone saves call recordings, so they are added to the CRM with each call.")
            .setPositiveButton("Choose recording folder") { _, _ -> chooseRecordingFolder() }
            .setNegativeButton("Later", null)
            .show()
    }

    private fun chooseRecordingFolder() {
        try {
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_FOLDER)
        } catch (_: ActivityNotFoundException) {
            // No folder picker on this phone.
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode != REQUEST_FOLDER || resultCode != RESULT_OK || uri == null) return
        // The persistable read permission keeps access to the folder across restarts; only then is
        // the URI stored.
        contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        prefs.recordingFolderUri = uri.toString()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Sync starts when both call permissions are granted; a refused notification permission
        // does not block it.
        if (requestCode == REQUEST_SYNC && hasCallPermissions()) startSync()
    }

    /** The call sync settings dialog; rebuilt after start or pause so its texts stay current. */
    private fun showCallSettings() {
        // Dismissed so the rebuilt dialog replaces the old one instead of stacking on it.
        settings?.dismiss()
        val lastSuccess = if (prefs.lastSuccessAt > 0) DateFormat.getDateTimeInstance().format(Date(prefs.lastSuccessAt)) else "never"
        val status = label(
            listOf(
                "Work phone: ${prefs.deviceStatus.ifBlank { "not registered" }}",
                "Last sync: ${prefs.lastResult.ifBlank { "none yet" }}",
                "Last success: $lastSuccess",
                "Recordings: ${prefs.lastRecordingResult.ifBlank { "none yet" }}",
                "Calls from the CRM web: ${webCallReason(this, prefs)}",
            ).joinToString("\n"),
        )
        val consent = CheckBox(this).apply {
            text = "I agree to sync work SIM calls with the CRM"
            isChecked = prefs.hasCurrentCallSyncConsent
            setOnCheckedChangeListener { _, on -> prefs.hasCurrentCallSyncConsent = on }
        }
        // Picking a SIM saves it at once, with no confirmation step.
        val sims = simButtons(readSimAccounts(this)) { prefs.selectedAccountId = it.id }
        val webCalls = CheckBox(this).apply {
            text = "Calls from the CRM web"
            isChecked = prefs.webCallingEnabled
            setOnCheckedChangeListener { _, on ->
                prefs.webCallingEnabled = on
                // The flag is saved at once; CALL_PHONE is requested only when turning it on
                // without that permission.
                if (on && !granted(Manifest.permission.CALL_PHONE)) requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), REQUEST_CALL)
            }
        }
        // Running means enabled and not paused by the user; the toggle's label and action both
        // follow it.
        val running = prefs.syncEnabled && !prefs.syncPausedByUser
        val error = errorLine()
        val toggle = button(if (running) "Pause sync" else "Start sync") {
            if (running) {
                // The pause is stored and passed as pausedByUser to the automatic start check,
                // then the dialog is rebuilt to show Start.
                prefs.syncPausedByUser = true
                prefs.syncEnabled = false
                CallSyncScheduler.stop(this)
                showCallSettings()
            } else if (!prefs.hasCurrentCallSyncConsent) {
                error.text = "Agree to sync work SIM calls first."
            } else {
                // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is requested
                // only there.
                val needed = listOfNotNull(
                    Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.READ_PHONE_STATE,
                    if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS else null,
                ).filterNot(::granted)
                // With everything granted, sync starts now; otherwise onRequestPermissionsResult
                // starts it after the grant.
                if (needed.isEmpty()) startSync() else requestPermissions(needed.toTypedArray(), REQUEST_SYNC)
            }
        }
        val signOut = button("Sign out") {
            settings?.dismiss()
            // Sign-out runs before the setup screen replaces the web view.
            MobileSignOut.start(this)
            showSetup()
        }
        val folder = button("Choose recording folder") { chooseRecordingFolder() }
        val content = column(status, consent, label("Work SIM"), sims, folder, webCalls, toggle, error, signOut)
        content.setPadding(48, 24, 48, 0)
        settings = AlertDialog.Builder(this)
            .setTitle("Call sync")
            .setView(CallSettingsScrollView(this).apply { addView(content) })
            .setNegativeButton("Close", null)
            .show()
    }

    private fun startSync() {
        // Clearing the pause lets later automatic start checks see the user's wish to sync.
        prefs.syncEnabled = true
        prefs.syncEnabledAt = System.currentTimeMillis()
        prefs.syncPausedByUser = false
        CallSyncScheduler.start(this)
        // Rebuilt only if the dialog is open, so its status and toggle texts match the new state.
        if (settings?.isShowing == true) showCallSettings()
        showRecordingOnboarding()
    }

    private companion object {
        const val REQUEST_FOLDER = 1
        const val REQUEST_SYNC = 2
        const val REQUEST_CALL = 3

        // One thread for all CRM calls, shared by every instance of the screen.
        val background = Executors.newSingleThreadExecutor()
    }
}

/**
 * The setup screen's "company no longer verified" step: back to the Client ID step, with the
 * password and error cleared.
 */
@Suppress("UNUSED_PARAMETER")
internal fun showSetupInvalidateCompany(
    activity: MainActivity,
    verifiedCompany: Ref.ObjectRef<ClientCompany>,
    resolving: Ref.BooleanRef,
    busy: Ref.BooleanRef,
    password: EditText,
    reveal: Button,
    error: TextView,
    clientField: LinearLayout,
    platformMode: Boolean,
    verified: LinearLayout,
    credentials: LinearLayout,
    submit: Button,
    client: EditText,
    server: EditText,
    phone: EditText,
    changeCompany: Button,
    continueButton: Button,
) {
    error.text = ""
    // With no company, submit refuses Team sign-in until Continue resolves one again.
    verifiedCompany.element = null
    // Clearing resolving makes a lookup still in flight drop its reply.
    resolving.element = false
    password.setText("")
    password.transformationMethod = PasswordTransformationMethod.getInstance()
    reveal.text = "Show"
    // Super Admin mode asks for no Client ID, so its credential fields show at once; Team mode
    // waits for a verified company.
    clientField.visibility = if (platformMode) View.GONE else View.VISIBLE
    continueButton.visibility = View.VISIBLE
    verified.visibility = View.GONE
    credentials.visibility = if (platformMode) View.VISIBLE else View.GONE
}

/** Whether the phone approval screen is still live and its challenge still usable. */
internal fun showPhoneApprovalActive(
    closed: Ref.BooleanRef,
    activity: MainActivity,
    stillCurrent: () -> Boolean,
    factor: Ref.ObjectRef<PhoneApprovalChallenge>,
): Boolean =
    !closed.element && !activity.isFinishing && !activity.isDestroyed && stillCurrent() && factor.element?.isUsable() == true
