package com.lormetia.medicos

import android.content.Context
import android.net.Uri

/** The audio types that call recorders write, by file extension; null for others. */
fun recordingMime(fileName: String): String? = when (fileName.substringAfterLast('.', "").lowercase()) {
    "m4a", "mp4" -> "audio/mp4"
    "mp3" -> "audio/mpeg"
    "aac" -> "audio/aac"
    "amr" -> "audio/amr"
    "awb" -> "audio/amr-wb"
    "3gp", "3gpp" -> "audio/3gpp"
    "ogg", "oga" -> "audio/ogg"
    "opus" -> "audio/opus"
    "wav" -> "audio/wav"
    else -> null
}

/** A chosen folder whose read permission is gone must be chosen again. */
fun shouldChooseRecordingFolderAgain(folderUri: String, hasReadAccess: Boolean): Boolean =
    folderUri.isNotBlank() && !hasReadAccess

fun hasPersistedRecordingReadAccess(context: Context, folder: Uri): Boolean =
    context.contentResolver.persistedUriPermissions.any { it.uri == folder && it.isReadPermission }

/** Recorders finish their file after the call, so recordings are checked again a few minutes later. */
fun recordingVerificationDelaySeconds(syncEnabled: Boolean, recordingFolderSet: Boolean, importDelaySeconds: Long): Int? =
    if (syncEnabled && recordingFolderSet) (importDelaySeconds + 180).toInt() else null
