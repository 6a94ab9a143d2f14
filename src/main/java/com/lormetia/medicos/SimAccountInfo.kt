/*
 * Immutable SIM account description whose subscriptionKey is what choice lists use to remove
 * duplicates.
 */
package com.lormetia.medicos

data class SimAccountInfo(
    val carrier: String,
    val displayName: String,
    val slotIndex: Int,
    val subscriptionKey: String
)
