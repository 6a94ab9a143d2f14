package com.lormetia.medicos

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject

/**
 * Starts stubs/crm_server.py once per test run on a free localhost port and trusts its certificate,
 * so the app's own HTTPS calls reach it. [control] speaks to the stand-in's /stub/ routes.
 */
object CrmStandIn {
    val origin: String by lazy {
        val process = ProcessBuilder("python3", "stubs/crm_server.py", "--port", "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val ready = process.inputStream.bufferedReader().readLine() ?: error("CRM stand-in did not start")
        val port = Regex("port=(\\d+)").find(ready)!!.groupValues[1]
        trust(File(Regex("cert=(\\S+)").find(ready)!!.groupValues[1]))
        "https://localhost:$port"
    }

    private fun trust(cert: File) {
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry("crm", cert.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) })
        }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
    }

    /** POSTs [body] to a control route, or GETs it when [body] is null; returns the envelope's data. */
    fun control(path: String, body: JSONObject? = null): JSONObject {
        val connection = URL("$origin$path").openConnection() as HttpURLConnection
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val text = (if (connection.responseCode < 300) connection.inputStream else connection.errorStream).bufferedReader().readText()
        return JSONObject(text).also { check(it.optBoolean("ok")) { text } }.optJSONObject("data") ?: JSONObject()
    }
}
