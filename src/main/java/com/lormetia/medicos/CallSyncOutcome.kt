/*
 * Result of one sync run: done, or to be retried later.
 */
package com.lormetia.medicos

enum class CallSyncOutcome { COMPLETE, RETRY }
