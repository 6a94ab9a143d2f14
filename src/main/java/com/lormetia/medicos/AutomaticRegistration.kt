/*
 * Decides when a profile phone may be registered automatically or confirmed for a pending device,
 * and derives a hex owner key from setup inputs. Phone comparisons go through normalizedPhone, so
 * differently formatted numbers match when they normalize alike.
 */
package com.lormetia.medicos

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

fun automaticRegistrationPhone(
    homePath: String,
    profilePhone: String,
    hasSession: Boolean,
    sessionExpiresAt: Long,
    now: Long,
    userId: String,
    recordId: String,
    deviceStatus: String,
): String? {
    if (homePath !in setOf("/dashboard", "/telecaller")) return null
    // A non-blank recordId or an expired session, including expiry equal to now, stops
    // registration.
    if (!hasSession || sessionExpiresAt <= now || userId.isBlank() || recordId.isNotBlank()) return null
    // Ignores case and surrounding spaces, so " revoked " also blocks.
    if (deviceStatus.trim().uppercase() in setOf("REVOKED", "SIGNED_OUT")) return null
    return normalizedPhone(profilePhone)
}

fun pendingTeamRegistrationLine(
    deviceStatus: String,
    profilePhone: String,
    savedLinePhone: String,
    serverLinePhone: String,
): String? {
    if (deviceStatus != "PENDING") return null
    val expected = normalizedPhone(profilePhone) ?: return null
    // A saved or server phone that fails to normalize gives null, never equals expected, and so
    // refuses the line.
    if (normalizedPhone(savedLinePhone) != expected) return null
    if (normalizedPhone(serverLinePhone) != expected) return null
    return expected
}

fun recordingSetupOwner(origin: String, userId: String, companyCode: String, token: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    listOf(origin, userId, companyCode, token).forEach { value ->
        val bytes = value.toByteArray(StandardCharsets.UTF_8)
        // Each field is prefixed with its UTF-8 byte length so boundaries count: ("ab","c") hashes
        // "2:ab1:c", unlike ("a","bc") as "1:a2:bc".
        digest.update("${bytes.size}:".toByteArray(StandardCharsets.UTF_8))
        digest.update(bytes)
    }
    // Yields 64 lowercase hex characters, two per digest byte.
    return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
}
