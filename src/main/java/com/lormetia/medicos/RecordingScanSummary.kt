/*
 * Groups five integer counts into one immutable value compared field by field.
 */
package com.lormetia.medicos

internal data class RecordingScanSummary(
    val eligibleCalls: Int,
    val attachedNow: Int,
    val alreadyAttached: Int,
    val withoutMatchingFile: Int,
    val readableFiles: Int
)
