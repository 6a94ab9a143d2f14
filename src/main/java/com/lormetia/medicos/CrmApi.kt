/*
 * Wraps the CRM server's JSON HTTP endpoints for sign-in, phone-device registration, device
 * credentials, call sync and recording upload. Every call except uploadRecording goes through
 * request, which sends a GET, or a POST when a payload is given, and turns a non-2xx status or a
 * body without ok true into ApiException. Sign-in can take several steps: login may end by
 * throwing OperatorMfaRequired or PhoneApprovalRequired with a challenge. The caller then
 * continues with verifyOperatorMfa or checkPhoneApproval, and each of these finishes through
 * loginResult. Session tokens are sent as Bearer authorization and device tokens as Device
 * authorization.
 */
package com.lormetia.medicos

import android.content.ContentResolver
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.UUID

/**
 * origin is joined to each path by plain string concatenation, and it is also sent as the Origin
 * header when a call asks for it.
 */
class CrmApi(private val origin: String) {
    /**
     * Returns the response's data value, which callers cast to a JSONObject or a JSONArray as the
     * endpoint requires, or Unit when expectData is false; any failure surfaces as ApiException.
     */
    private fun request(
        path: String,
        auth: String? = null,
        payload: JSONObject? = null,
        sendOrigin: Boolean = false,
        expectData: Boolean = true,
    ): Any? {
        val url = URL("$origin$path")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = if (payload == null) "GET" else "POST"
            connectTimeout = 15_000
            readTimeout = 20_000
            // Redirects are not followed, so a 3xx status falls outside 200..299 and is reported
            // as a failure.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "TalkoCRMAndroid/1.3.17")
            if (sendOrigin) setRequestProperty("Origin", origin)
            if (auth != null) setRequestProperty("Authorization", auth)
            if (payload != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            payload?.let { json ->
                connection.outputStream.use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // Error statuses are read from errorStream so the server's error JSON can still be
            // parsed; a null stream yields empty text.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // An empty or non-JSON body becomes an empty object, so ok reads as false and the
            // error falls back to the generic message with the status, e.g. "CRM request failed
            // (500)."
            val data = try {
                JSONObject(response)
            } catch (_: Exception) {
                JSONObject()
            }
            if (status !in 200..299 || !data.optBoolean("ok", false)) {
                throw ApiException(status, data.optString("error").ifBlank { "CRM request failed ($status)." })
            }
            // data.get throws JSONException when the key is absent, even on a successful status.
            return if (expectData) data.get("data") else Unit
        } finally {
            connection.disconnect()
        }
    }

    /**
     * validClientId is checked locally first, so a null result rejects the input without a network
     * call; a non-object response or one that resolvedClientCompany rejects becomes a 502.
     */
    fun company(clientId: String): ClientCompany {
        val requestedClientId = validClientId(clientId)
            ?: throw ApiException(422, "Enter the Client ID supplied by your administrator.")
        val response = request("/api/login/company", payload = JSONObject().put("clientId", requestedClientId)) as? JSONObject
            ?: throw ApiException(502, "The company could not be verified. Try again.")
        return resolvedClientCompany(
            requestedClientId,
            response.optString("clientId"),
            response.optString("name"),
        ) ?: throw ApiException(502, "The company could not be verified. Try again.")
    }

    /**
     * platform selects the operator sign-in, which advertises MFA support and sends Origin;
     * otherwise the client ID fields and a phone installation are required.
     */
    fun login(
        phone: String,
        password: String,
        clientId: String? = null,
        platform: Boolean = false,
        installation: PhoneLoginInstallation? = null,
    ): LoginResult {
        val payload = JSONObject()
            .put("phone", phone)
            .put("password", password)
        if (platform) {
            payload.put("supportsOperatorMfa", true)
        } else {
            privateClientLoginFields(clientId.orEmpty()).forEach { (key, value) -> payload.put(key, value) }
            val phoneInstallation = installation
                ?: throw ApiException(422, "This phone could not start its verification. Open the app again.")
            payload
                .put("deviceId", phoneInstallation.deviceId)
                .put("installationSecret", phoneInstallation.installationSecret)
                .put("label", phoneInstallation.label)
            // SIM details are sent only when a SIM account is known, so a blank ID leaves both
            // fields out.
            if (phoneInstallation.simAccountId.isNotBlank()) {
                payload
                    .put("simAccountId", phoneInstallation.simAccountId)
                    .put("simLabel", phoneInstallation.simLabel)
            }
        }
        val endpoint = if (platform) loginEndpoint(true) else PHONE_LOGIN_PATH
        val data = request(endpoint, payload = payload, sendOrigin = platform) as JSONObject
        // The MFA check comes before the phone-approval check; either one ends login by throwing,
        // and the caller must continue with the matching method.
        if (data.optBoolean("mfaRequired", false)) {
            val challenge = operatorMfaChallenge(
                platform,
                data.optString("challenge"),
                data.optString("csrf"),
                data.optString("expiresAt"),
            ) ?: throw ApiException(502, "The security check could not be started. Sign in again.")
            throw OperatorMfaRequired(challenge)
        }
        requireApprovedPhone(data)
        // The requested client ID is passed only for client sign-in, so a platform sign-in always
        // compares against no client binding.
        return loginResult(data, clientId.takeUnless { platform }, platform)
    }

    fun checkPhoneApproval(
        clientId: String,
        factor: PhoneApprovalChallenge,
        proof: PhoneLoginInstallation,
    ): LoginResult {
        // The challenge is tied to the installation that started it; an expired challenge or a
        // different deviceId is rejected before any request is sent.
        if (!factor.isUsable() || factor.deviceId != proof.deviceId) {
            throw ApiException(401, "Phone verification expired. Sign in again.")
        }
        val payload = JSONObject()
            .put("clientId", validClientId(clientId) ?: throw ApiException(422, "Enter your Client ID."))
            .put("challenge", factor.challenge)
            .put("installationSecret", proof.installationSecret)
        // Setup fields are added only when the challenge says this device still needs its first
        // setup.
        if (factor.setupRequired) {
            payload
                .put("simAccountId", proof.simAccountId)
                .put("simLabel", proof.simLabel)
                .put("label", proof.label)
        }
        val data = request(PHONE_LOGIN_STATUS_PATH, payload = payload) as JSONObject
        requireApprovedPhone(data)
        return loginResult(data, clientId)
    }

    /**
     * Returns normally only when approvalRequired is absent or false; otherwise it always throws,
     * with a 502 if any required field is missing or expiresAt is not a parsable instant.
     */
    private fun requireApprovedPhone(data: JSONObject) {
        if (!data.optBoolean("approvalRequired", false)) return
        val challenge = try {
            PhoneApprovalChallenge(
                challenge = data.getString("challenge"),
                expiresAt = Instant.parse(data.getString("expiresAt")).toEpochMilli(),
                phone = data.getString("phone"),
                deviceId = data.getString("deviceId"),
                setupRequired = data.optBoolean("setupRequired", false),
                userId = data.getString("userId"),
                companyCode = data.optString("companyCode"),
            )
        } catch (_: Exception) {
            throw ApiException(502, "Phone verification could not be started. Sign in again.")
        }
        // A challenge that is already unusable on arrival is reported as expired rather than
        // handed to the caller.
        if (!challenge.isUsable()) throw ApiException(401, "Phone verification expired. Sign in again.")
        throw PhoneApprovalRequired(challenge)
    }

    /**
     * Completes the operator MFA step with the challenge and csrf value from login;
     * operatorMfaCode returning null rejects the code locally.
     */
    fun verifyOperatorMfa(factor: OperatorMfaChallenge, rawCode: String): LoginResult {
        if (!factor.isUsable()) throw ApiException(401, "The security check expired. Sign in again.")
        val code = operatorMfaCode(rawCode)
            ?: throw ApiException(422, "Enter your 6-digit Authenticator code or a recovery code.")
        val data = request("/api/control/auth/verify", payload = JSONObject()
            .put("challenge", factor.challenge)
            .put("csrf", factor.csrf)
            .put("code", code), sendOrigin = true
        ) as JSONObject
        val user = data.optJSONObject("user")
        // A second mfaRequired flag, or any role other than PLATFORM_ADMIN, means the operator
        // sign-in did not complete.
        if (data.optBoolean("mfaRequired", false) || user?.optString("role") != "PLATFORM_ADMIN") {
            throw ApiException(502, "Super Admin verification could not be completed. Sign in again.")
        }
        return loginResult(data, platform = true)
    }

    /**
     * Builds the session from a sign-in response; the role must agree with platform, so
     * PLATFORM_ADMIN with platform false, or any other role with platform true, is rejected with a
     * 502.
     */
    private fun loginResult(data: JSONObject, requestedClientId: String? = null, platform: Boolean = false): LoginResult {
        val user = data.getJSONObject("user")
        if ((user.optString("role") == "PLATFORM_ADMIN") != platform) {
            throw ApiException(502, "The sign-in response did not match this workspace. Try again.")
        }
        // Client sessions must come back phone-verified; operator sessions skip this check.
        if (!platform && !data.optBoolean("phoneVerified", false)) {
            throw ApiException(502, "Update TalkoCRM to complete phone verification before signing in.")
        }
        // The binding pair holds companyCode first and clientId second; operator sessions get two
        // empty strings, and a null from clientLoginBinding rejects the response.
        val binding = if (platform) "" to "" else {
            val company = data.optJSONObject("company")
                ?: throw ApiException(502, "The company could not be verified. Sign in again.")
            clientLoginBinding(requestedClientId.orEmpty(), company.optString("clientId"), company.optString("companyCode"))
                ?: throw ApiException(502, "The sign-in response did not match your Client ID. Sign in again.")
        }
        // Both expiry values are kept as epoch milliseconds parsed from the server's ISO-8601
        // instant.
        return LoginResult(
            token = data.getString("token"),
            expiresAt = Instant.parse(data.getString("expiresAt")).toEpochMilli(),
            userId = user.getString("id"),
            profilePhone = user.optString("phone"),
            homePath = loginDestination(
                data.optString("redirect"),
                user.optBoolean("mustChangePassword", false),
                user.optString("role"),
                user.optString("leadScope"),
            ),
            clientId = binding.second,
            companyCode = binding.first,
            phoneVerified = data.optBoolean("phoneVerified", false),
            phoneDeviceId = data.optString("phoneDeviceId"),
        )
    }

    /**
     * Registers this installation under the signed-in session and returns the server's record,
     * including its status.
     */
    fun register(sessionToken: String, deviceId: String, linePhone: String, installationSecret: String): DeviceRecord {
        val data = request(
            "/api/v1/mobile/devices",
            "Bearer $sessionToken",
            JSONObject()
                .put("deviceId", deviceId)
                .put("linePhone", linePhone)
                .put("label", "TalkoCRM Android")
                .put("installationSecret", installationSecret),
        ) as JSONObject
        return DeviceRecord(
            id = data.getString("id"),
            status = data.getString("status"),
            linePhone = data.getString("linePhone"),
        )
    }

    /**
     * An empty array yields an empty list; a missing field in any item throws JSONException.
     */
    fun myDevices(sessionToken: String): List<DeviceRecord> {
        val data = request("/api/v1/mobile/devices", "Bearer $sessionToken") as JSONArray
        return (0 until data.length()).map { index ->
            val item = data.getJSONObject(index)
            DeviceRecord(
                id = item.getString("id"),
                status = item.getString("status"),
                linePhone = item.getString("linePhone"),
            )
        }
    }

    /**
     * Exchanges a device record plus its installation secret for a device token with an expiry.
     */
    fun credential(sessionToken: String, recordId: String, installationSecret: String): DeviceCredential {
        val data = request(
            "/api/v1/mobile/devices/$recordId/credential",
            "Bearer $sessionToken",
            JSONObject().put("installationSecret", installationSecret),
        ) as JSONObject
        return DeviceCredential(
            token = data.getString("token"),
            expiresAt = Instant.parse(data.getString("expiresAt")).toEpochMilli(),
        )
    }

    fun refreshDeviceCredential(token: String): DeviceCredential {
        // The empty JSON payload makes request use POST while sending no fields.
        val data = request("/api/v1/mobile/device-token/refresh", "Device $token", JSONObject()) as JSONObject
        return DeviceCredential(
            token = data.getString("token"),
            expiresAt = Instant.parse(data.getString("expiresAt")).toEpochMilli(),
        )
    }

    fun revokeDeviceCredential(token: String) {
        // expectData is false, so the server only needs to answer ok; no data field is read.
        request("/api/mobile/device-token/revoke", "Device $token", JSONObject(), expectData = false)
    }

    /**
     * Operator and client sessions sign out at different endpoints; both send Origin.
     */
    fun revokeSession(token: String, operator: Boolean) {
        request(
            if (operator) "/api/control/auth/logout" else "/api/v1/auth/logout",
            "Bearer $token",
            JSONObject(),
            sendOrigin = true,
            expectData = false,
        )
    }

    fun leadPhones(token: String): Set<String> {
        val data = request("/api/v1/mobile/lead-phones", "Device $token") as JSONArray
        // Entries that normalizedPhone rejects are dropped, and toSet collapses numbers that
        // normalize to the same value.
        return (0 until data.length()).mapNotNull { normalizedPhone(data.getJSONObject(it).optString("phone")) }.toSet()
    }

    /**
     * Sends a batch of call entries for one device and line, and returns the server's data object
     * unchanged.
     */
    fun syncCalls(token: String, deviceId: String, linePhone: String, calls: JSONArray): JSONObject {
        val payload = JSONObject()
            .put("deviceId", deviceId)
            .put("linePhone", linePhone)
            .put("calls", calls)
        return request("/api/v1/mobile/calls/sync", "Device $token", payload) as JSONObject
    }

    fun pendingCallFollowUps(token: String): JSONArray {
        return request("/api/v1/mobile/calls/pending-follow-ups", "Device $token") as JSONArray
    }

    /**
     * requestId and result are added only when given, so the basic ready/reason form omits them.
     */
    fun webCall(
        sessionToken: String,
        deviceToken: String,
        action: String,
        ready: Boolean = false,
        reason: String = "disabled",
        requestId: String? = null,
        result: String? = null,
    ): JSONObject {
        val payload = JSONObject()
            .put("deviceToken", deviceToken)
            .put("action", action)
            .put("ready", ready)
            .put("reason", reason)
        requestId?.let { payload.put("requestId", it) }
        result?.let { payload.put("result", it) }
        return request("/api/v1/mobile/dial-requests", "Bearer $sessionToken", payload) as JSONObject
    }

    /**
     * Streams a multipart form with the call ID and the audio file; it handles its own connection
     * because the body is too large to build in memory.
     */
    fun uploadRecording(
        token: String,
        sourceId: String,
        uri: Uri,
        fileName: String,
        fileSize: Long,
        resolver: ContentResolver,
    ): JSONObject {
        // The call ID must be all digits, so it can be written into the form body without
        // escaping.
        require(sourceId.isNotBlank() && sourceId.all(Char::isDigit)) { "Invalid call ID." }
        // Zero-byte files are rejected, and the upper bound is 26,214,400 bytes.
        require(fileSize in 1..26_214_400L) { "Recording must be under 25 MB." }
        val contentType = recordingMime(fileName)
            ?: throw IllegalArgumentException("Unsupported audio format.")
        // Characters outside the allowed set become underscores, which keeps the quoted filename
        // header intact, e.g. "call 1.m4a" becomes "call_1.m4a".
        val safeName = fileName.replace(Regex("""[^A-Za-z0-9._-]"""), "_").take(120)
        // A random boundary makes it unlikely that the audio bytes contain the delimiter.
        val boundary = "lormetia-${UUID.randomUUID()}"
        val prefix =
            "--$boundary\r\n" +
            "Content-Disposition: form-data; name=\"sourceId\"\r\n\r\n" +
            "$sourceId\r\n" +
            "--$boundary\r\n" +
            "Content-Disposition: form-data; name=\"recording\"; filename=\"$safeName\"\r\n" +
            "Content-Type: $contentType\r\n\r\n"
        val suffix = "\r\n--$boundary--\r\n"
        // The length must be exact for fixed-length streaming: a 150-byte prefix, a 1,000-byte
        // file and a 50-byte suffix give 1,200.
        val contentLength = prefix.toByteArray(Charsets.UTF_8).size + fileSize + suffix.toByteArray(Charsets.UTF_8).size
        val connection = (URL("$origin/api/mobile/recordings").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 20_000
            readTimeout = 90_000
            instanceFollowRedirects = false
            doOutput = true
            // Fixed-length mode streams the body instead of letting HttpURLConnection buffer the
            // whole file.
            setFixedLengthStreamingMode(contentLength)
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Device $token")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        try {
            connection.outputStream.use { output ->
                output.write(prefix.toByteArray(Charsets.UTF_8))
                resolver.openInputStream(uri)?.use { input ->
                    var copied = 0L
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        copied += read
                        // Stops as soon as the file grows past the declared size, since any extra
                        // byte would overrun the declared content length.
                        if (copied > fileSize) throw IllegalArgumentException("The recording changed while uploading.")
                        output.write(buffer, 0, read)
                    }
                    // Catches a file that shrank after its size was read, which would otherwise
                    // leave the body short.
                    require(copied == fileSize) { "The recording changed while uploading." }
                } ?: throw IllegalStateException("Cannot read selected recording.")
                output.write(suffix.toByteArray(Charsets.UTF_8))
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val body = try {
                JSONObject(response)
            } catch (_: Exception) {
                JSONObject()
            }
            // Success follows the same rule as request: a 2xx status and ok true in the body.
            if (status !in 200..299 || !body.optBoolean("ok", false)) {
                throw ApiException(status, body.optString("error").ifBlank { "Recording upload failed ($status)." })
            }
            return body.getJSONObject("data")
        } finally {
            connection.disconnect()
        }
    }
}
