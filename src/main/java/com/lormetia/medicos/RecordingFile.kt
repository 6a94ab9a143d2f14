package com.lormetia.medicos

/**
 * One recording file, identified by its [documentId], with its display [name] and [size].
 */
data class RecordingFile(
    val documentId: String,
    val name: String,
    val size: Long
)
