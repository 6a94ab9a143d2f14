/*
 * Picks the dialled lead number for a call, but only for calls on the work SIM.
 */
package com.lormetia.medicos

fun eligibleLeadPhone(
    callAccountId: String?,
    selectedAccountId: String,
    dialledNumber: String?,
    assignedLeadPhones: Set<String>,
    approvedSim: String = "",
    accounts: Map<String, SimAccountInfo> = emptyMap(),
): String? {
    if (!callUsesWorkSim(callAccountId, selectedAccountId, approvedSim, accounts)) return null
    // Matching uses the normalized number, so assignedLeadPhones must hold normalized forms.
    return normalizedPhone(dialledNumber)?.takeIf { it in assignedLeadPhones }
}
