package com.lormetia.medicos

/**
 * The company that a Client ID names, as the CRM confirmed it.
 */
data class ClientCompany(val clientId: String, val name: String)

private val CLIENT_ID = Regex("[A-Za-z0-9][A-Za-z0-9_-]{2,63}")

/** The trimmed Client ID, or null when it is not one. */
fun validClientId(value: String?): String? = value?.trim()?.takeIf(CLIENT_ID::matches)

@JvmName("validClientIdOf")
fun String.validClientId(): String? = validClientId(this)

/** The requested Client ID when it is valid and the reply names the same one; null otherwise. */
private fun confirmedClientId(requestedClientId: String, clientId: String): String? =
    validClientId(requestedClientId)?.takeIf { it == validClientId(clientId) }

/** The company only when the reply names the Client ID that was asked for and a name came back. */
fun resolvedClientCompany(requestedClientId: String, clientId: String, name: String): ClientCompany? =
    confirmedClientId(requestedClientId, clientId)?.takeIf { name.isNotBlank() }?.let { ClientCompany(it, name.trim()) }

/** The Client ID field of a Team sign-in. */
fun privateClientLoginFields(clientId: String): Map<String, String> =
    mapOf("clientId" to (validClientId(clientId) ?: throw ApiException(422, "Enter your Client ID.")))

/** companyCode first, clientId second; null when the reply's client id is not the one asked for. */
fun clientLoginBinding(requestedClientId: String, clientId: String, companyCode: String): Pair<String, String>? =
    confirmedClientId(requestedClientId, clientId)?.takeIf { companyCode.isNotBlank() }?.let { companyCode to it }
