package com.lormetia.medicos

import java.time.Instant

/**
 * A Super Admin's pending security check. [expiresAt] is epoch milliseconds.
 */
data class OperatorMfaChallenge(val challenge: String, val csrf: String, val expiresAt: Long) {
    fun isUsable(now: Long = System.currentTimeMillis()): Boolean =
        challenge.isNotBlank() && csrf.isNotBlank() && expiresAt > now
}

/** Only an operator sign-in gets a challenge, and only a usable one. */
fun operatorMfaChallenge(platform: Boolean, challenge: String, csrf: String, expiresAt: String): OperatorMfaChallenge? {
    if (!platform) return null
    val expires = try {
        Instant.parse(expiresAt).toEpochMilli()
    } catch (_: Exception) {
        return null
    }
    return OperatorMfaChallenge(challenge, csrf, expires).takeIf { it.isUsable() }
}

/** A 6-digit Authenticator code, or a recovery code in groups of letters and digits (upper-cased). */
fun operatorMfaCode(raw: String): String? {
    val code = raw.filterNot(Char::isWhitespace)
    return when {
        code.matches(Regex("[0-9]{6}")) -> code
        code.length in 8..64 && code.matches(Regex("[A-Za-z0-9]{4,}(-[A-Za-z0-9]{4,})*")) -> code.uppercase()
        else -> null
    }
}
