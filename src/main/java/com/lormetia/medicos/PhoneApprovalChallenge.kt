package com.lormetia.medicos

/**
 * One single-use server challenge. [expiresAt] is epoch milliseconds.
 */
data class PhoneApprovalChallenge(
    val challenge: String,
    val expiresAt: Long,
    val phone: String,
    val deviceId: String,
    val setupRequired: Boolean,
    val userId: String,
    val companyCode: String
) {
    /** Usable while unexpired, with an expiry no more than sixteen minutes ahead of [now]. */
    fun isUsable(now: Long = System.currentTimeMillis()): Boolean =
        challenge.isNotBlank() &&
            challenge.length <= MAX_CHALLENGE_LENGTH &&
            expiresAt > now &&
            expiresAt - now <= MAX_FACTOR_LIFETIME_MS &&
            deviceId.isNotBlank() &&
            userId.isNotBlank()

    private companion object {
        const val MAX_CHALLENGE_LENGTH = 8192
        // Sixteen minutes is 960,000 ms. An expiry further ahead than that fails isUsable even
        // though it has not passed, and so does an expiry exactly at now.
        const val MAX_FACTOR_LIFETIME_MS = 16 * 60 * 1000L
    }
}
