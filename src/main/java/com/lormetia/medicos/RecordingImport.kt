/*
 * Attaches call recordings from a folder the user picked to the calls the CRM has just saved.
 * syncSelectedRecordings lists the folder's audio files and rebuilds the transferred, non-missed
 * calls from the JSON. It pairs calls and files by phone digits and by a time read from the file
 * name, then uploads each pair not yet marked in the crm_recordings preferences. Before each
 * upload, and before it writes the summary, it asks withCurrentSync whether the sync identity and
 * token still hold. The closest pairs are claimed first, so no file serves two calls.
 */
package com.lormetia.medicos

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.IOException
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import org.json.JSONArray

/** The date-time forms call recorders put in file names, read in the phone's time zone. */
private val recordingNameTimes = listOf(
    Regex("""(?<!\d)\d{8}_\d{6}(?!\d)""") to DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"),
    Regex("""(?<!\d)\d{14}(?!\d)""") to DateTimeFormatter.ofPattern("yyyyMMddHHmmss"),
    Regex("""(?<!\d)\d{4}-\d{2}-\d{2} \d{2}-\d{2}-\d{2}(?!\d)""") to DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss"),
    Regex("""(?<!\d)\d{6}_\d{6}(?!\d)""") to DateTimeFormatter.ofPattern("yyMMdd_HHmmss"),
)

/**
 * Uploads the recordings in [folder] that belong to the calls the CRM just saved, and writes the
 * counts to lastRecordingResult. A lost folder permission (SecurityException) and API or I/O
 * errors reach the caller.
 */
internal fun syncSelectedRecordings(
    context: Context,
    prefs: CrmPrefs,
    api: CrmApi,
    token: String,
    folder: Uri,
    calls: JSONArray,
    transferredSourceIds: Set<String>,
    identity: SyncIdentity,
) {
    // Listing comes first, so a revoked folder permission fails before any call is looked at.
    val files = readableRecordingFiles(context, folder)
    // getString and Instant.parse throw on a missing field or a bad timestamp, which ends the
    // whole pass.
    val eligible = (0 until calls.length())
        .map { calls.getJSONObject(it) }
        .filter { it.optString("sourceId") in transferredSourceIds }
        .map {
            SyncedLeadCall(
                sourceId = it.getString("sourceId"),
                phone = it.getString("phone"),
                direction = it.getString("direction"),
                startedAtMillis = Instant.parse(it.getString("startedAt")).toEpochMilli(),
                durationSeconds = it.optInt("durationSeconds"),
            )
        }
        // A missed call has no recording.
        .filter { it.direction != "MISSED" }
    val matches = matchRecordings(eligible, files)
    // Marks are keyed by origin, device id and sourceId, so the same sourceId under another origin
    // or device is not treated as attached.
    val attached = context.getSharedPreferences("crm_recordings", Context.MODE_PRIVATE)
    var attachedNow = 0
    var alreadyAttached = 0
    for ((call, file) in matches) {
        val key = "${identity.origin} ${identity.deviceId} ${call.sourceId}"
        // Counted as already attached without contacting the CRM.
        if (attached.getBoolean(key, false)) {
            alreadyAttached++
            continue
        }
        // When the sync is no longer current, the pass ends here and no summary is written.
        if (!prefs.withCurrentSync(identity, token)) return
        val reply = api.uploadRecording(
            token,
            call.sourceId,
            DocumentsContract.buildDocumentUriUsingTree(folder, file.documentId),
            file.name,
            file.size,
            context.contentResolver,
        )
        // Both outcomes set the mark, so later passes skip this call.
        if (reply.optBoolean("alreadyAttached")) alreadyAttached++ else attachedNow++
        attached.edit().putBoolean(key, true).apply()
    }
    // withoutMatchingFile is the eligible calls that got no file: for example, 2 eligible calls
    // and 1 match give 1.
    val summary = RecordingScanSummary(
        eligibleCalls = eligible.size,
        attachedNow = attachedNow,
        alreadyAttached = alreadyAttached,
        withoutMatchingFile = eligible.size - matches.size,
        readableFiles = files.size,
    )
    prefs.withCurrentSync(identity, token) { prefs.lastRecordingResult = recordingResultText(summary) }
}

/** The audio files directly in the chosen folder that have a known type and some content. */
private fun readableRecordingFiles(context: Context, folder: Uri): List<RecordingFile> {
    // Only the tree's direct children are listed; subfolders are not searched.
    val children = DocumentsContract.buildChildDocumentsUriUsingTree(folder, DocumentsContract.getTreeDocumentId(folder))
    val projection = arrayOf(
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_SIZE,
    )
    val files = mutableListOf<RecordingFile>()
    context.contentResolver.query(children, projection, null, null, null).use { cursor ->
        if (cursor == null) throw IOException("The recording folder could not be listed.")
        while (cursor.moveToNext()) {
            val name = cursor.getString(1) ?: continue
            // Indices follow the projection: 0 id, 1 name, 2 size. A missing size counts as 0,
            // which drops the file.
            val size = if (cursor.isNull(2)) 0L else cursor.getLong(2)
            if (recordingMime(name) != null && size > 0) files += RecordingFile(cursor.getString(0), name, size)
        }
    }
    return files
}

/**
 * Pairs calls with files whose name holds the call's number (its last 10 digits) and a time from
 * 2 minutes before the call's start to 5 minutes after its end. Each call and each file is used
 * once; the closest time wins.
 */
private fun matchRecordings(calls: List<SyncedLeadCall>, files: List<RecordingFile>): List<Pair<SyncedLeadCall, RecordingFile>> {
    // Times in file names carry no zone, so they are read in the device zone before being compared
    // with the calls' epoch milliseconds.
    val zone = ZoneId.systemDefault()
    val candidates = mutableListOf<Triple<SyncedLeadCall, RecordingFile, Long>>()
    for (file in files) {
        // All digits in the name run together, date digits included; the number only has to appear
        // somewhere in that string.
        val digits = file.name.filter(Char::isDigit)
        val times = recordingNameTimes.flatMap { (form, format) ->
            form.findAll(file.name).mapNotNull { found ->
                runCatching { LocalDateTime.parse(found.value, format).atZone(zone).toInstant().toEpochMilli() }.getOrNull()
            }
        }
        for (call in calls) {
            // For example, "+919812300001" gives "9812300001", which is found in
            // "Call_9812300001_…". A phone with no digits skips the call.
            val number = call.phone.filter(Char::isDigit).takeLast(10)
            if (number.isEmpty() || number !in digits) continue
            // Example: with start S and a 30 s call, the window runs from S − 120,000 to S +
            // 30,000 + 300,000 ms.
            val window = call.startedAtMillis - 2 * 60_000L..call.startedAtMillis + call.durationSeconds * 1000L + 5 * 60_000L
            // The name time closest to the start within the window gives the distance; a file with
            // no time in the window is no candidate for this call.
            val distance = times.filter { it in window }.minOfOrNull { abs(it - call.startedAtMillis) } ?: continue
            candidates += Triple(call, file, distance)
        }
    }
    val usedCalls = mutableSetOf<String>()
    val usedFiles = mutableSetOf<String>()
    val matches = mutableListOf<Pair<SyncedLeadCall, RecordingFile>>()
    // Pairs are sorted by ascending distance and each free call and file is taken once, so the
    // closer pair wins. sortedBy is stable, so ties keep the order of the file list.
    for ((call, file) in candidates.sortedBy { it.third }) {
        if (call.sourceId in usedCalls || file.documentId in usedFiles) continue
        usedCalls += call.sourceId
        usedFiles += file.documentId
        matches += call to file
    }
    return matches
}

/**
 * Only the no-match and file counts take a plural; for example, 1 and 2 give "1 call without a
 * matching file, 2 audio files read."
 */
private fun recordingResultText(summary: RecordingScanSummary): String {
    fun count(value: Int, one: String, many: String) = "$value ${if (value == 1) one else many}"
    return "${summary.attachedNow} attached now, ${summary.alreadyAttached} already attached, " +
        "${count(summary.withoutMatchingFile, "call", "calls")} without a matching file, " +
        "${count(summary.readableFiles, "audio file", "audio files")} read."
}
