/*
 * Holds one call record: phone, direction, start time in milliseconds, and duration.
 */
package com.lormetia.medicos

data class SyncedLeadCall(
  val sourceId: String,
  val phone: String,
  val direction: String,
  val startedAtMillis: Long,
  val durationSeconds: Int
)
