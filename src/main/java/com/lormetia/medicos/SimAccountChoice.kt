package com.lormetia.medicos

/**
 * One SIM account that the user can pick, with its one-line label.
 */
internal data class SimAccountChoice(val id: String, val label: String)
