package com.example.mywhisperkeyboard.platform

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local archive of dictations: the recorded audio files in the app's internal storage plus their metadata
 * (transcript, failure note, metrics), kept in prefs through [SecureStore].
 */
class RecordingArchive(private val context: Context) {
    data class Entry(
        val id: String,
        val file: File,
        val createdAt: Long,
        val transcript: String? = null,
        /** Why the transcript is empty despite a recording, or null. An entry with neither a transcript nor a note
         *  is still pending. */
        val note: String? = null,
        /** Metrics as a JSON object string, or null. */
        val metrics: String? = null,
    ) {
        val hasAudio: Boolean get() = file.exists() && file.length() > 0
        val answeredEmpty: Boolean get() = transcript.isNullOrBlank() && !note.isNullOrBlank()
    }

    /**
     * Created on first use; every later path under it assumes it exists.
     */
    private val dir: File by lazy { File(context.filesDir, DIR_NAME).apply { if (!exists()) mkdirs() } }
    private val prefs: SharedPreferences
        get() = context.getSharedPreferences("WhisperIMESettings", Context.MODE_PRIVATE)

    /** Allocates the audio file for a capture starting at [now], records a pending entry for it and prunes the
     *  archive. */
    fun newRecordingFile(now: Long): File {
        // Two captures with the same now share this file name and the id below.
        val file = File(dir, "rec_$now.m4a")
        val entries = readEntries().toMutableList()
        // Inserted first; the id is the timestamp string, so equal timestamps give duplicate ids.
        entries.add(0, Entry(id = now.toString(), file = file, createdAt = now))
        writeEntries(entries)
        prune()
        return file
    }

    fun list(): List<Entry> =
        readEntries().sortedByDescending { it.createdAt }

    /** Entries with audio but neither a transcript nor a failure note, oldest first. */
    fun pending(): List<Entry> =
        readEntries()
            .filter { it.hasAudio && it.transcript.isNullOrBlank() && it.note.isNullOrBlank() }
            .sortedBy { it.createdAt }

    /** Saves the transcript and, when given, the metrics JSON to the entry recorded for [file], if still archived. */
    fun setTranscript(file: File, transcript: String, metrics: String? = null) {
        val updated = readEntries().map {
            // A null metrics argument keeps the metrics already stored.
            if (it.file.absolutePath == file.absolutePath) it.copy(transcript = transcript, metrics = metrics ?: it.metrics) else it
        }
        writeEntries(updated)
    }

    /** Attaches a failure note to the entry recorded for [file], unless it already has a transcript. */
    fun noteFailure(file: File, note: String) {
        val updated = readEntries().map {
            // A transcript always wins: a late failure note never masks text already saved.
            if (it.file.absolutePath == file.absolutePath && it.transcript.isNullOrBlank()) it.copy(note = note) else it
        }
        writeEntries(updated)
    }

    fun delete(entry: Entry) {
        // The entry is removed from the metadata even if deleting its file fails.
        runCatching { if (entry.file.exists()) entry.file.delete() }
        writeEntries(readEntries().filter { it.id != entry.id })
    }

    fun clear() {
        readEntries().forEach { runCatching { it.file.delete() } }
        writeEntries(emptyList())
    }

    /** Applies the storage caps: entries beyond the audio cap lose their audio file, entries beyond the text cap are
     *  dropped unless [keep] exempts them, and files no entry references are deleted. */
    private fun prune() {
        var entries = readEntries().sortedByDescending { it.createdAt }
        val (audioCap, textCap) = caps(
            prefs.getInt(KEEP_AUDIO_KEY, MAX_ENTRIES),
            prefs.getInt(KEEP_TEXT_KEY, MAX_METADATA)
        )
        // Only the audio goes; the entries stay, and hasAudio turns false for them.
        if (audioCap > 0) entries.drop(audioCap).forEach { runCatching { if (it.file.exists()) it.file.delete() } }
        if (textCap > 0) {
            // Entries past textCap survive only if keep returns true. With no keep set, all of
            // them are dropped.
            val (head, tail) = entries.withIndex().partition { it.index < textCap }
            entries = head.map { it.value } + tail.map { it.value }
                .filter { keep?.invoke(it) == true }
        }
        writeEntries(entries)
        val live = entries.map { it.file.name }.toHashSet()
        // Files not named by any remaining entry are deleted, including strays left by failed
        // deletes. listFiles returns null when the directory can't be listed, which skips this
        // sweep.
        dir.listFiles()?.forEach { if (it.name !in live) runCatching { it.delete() } }
    }

    /** Exempts an entry beyond the text cap from pruning when it returns true. */
    var keep: ((Entry) -> Boolean)? = null

    companion object {
        private const val TAG = "RecordingArchive"
        private const val KEY = "recording_archive"
        private const val DIR_NAME = "recordings"

        /** Prefs keys of the per-category storage caps, re-enforced after every recording. */
        const val KEEP_AUDIO_KEY = "recordings_keep_audio"
        const val KEEP_TEXT_KEY = "recordings_keep_text"

        /** Default caps: the newest 25 recordings keep their audio; 0 means no cap on metadata. */
        const val MAX_ENTRIES = 25
        const val MAX_METADATA = 0

        /** In-process cache of the parsed archive, keyed by the sealed prefs string. */
        @Volatile
        private var memo: Pair<String, List<Entry>>? = null

        /** Sanitizes stored values: negatives fall back to the defaults, a zero in either leaves metadata uncapped,
         *  and metadata is otherwise never capped below audio. */
        fun caps(audio: Int, text: Int): Pair<Int, Int> {
            val audioCap = if (audio < 0) MAX_ENTRIES else audio
            val textCap = if (text < 0) MAX_METADATA else text
            if (audioCap == 0 || textCap == 0) return audioCap to 0
            return audioCap to maxOf(textCap, audioCap)
        }
    }

    private fun readEntries(): List<Entry> {
        val sealed = prefs.getString(KEY, null)
        // A cache hit skips SecureStore and JSON parsing. A null stored string never matches.
        memo?.let { (cachedSealed, cachedEntries) -> if (sealed != null && cachedSealed == sealed) return cachedEntries }
        val raw = SecureStore.getString(prefs, KEY)
        if (raw.isEmpty()) return emptyList()
        val entries = mutableListOf<Entry>()
        try {
            val array = JSONArray(raw)
            for (index in 0 until array.length()) {
                val json = array.optJSONObject(index) ?: continue
                val fileName = json.optString("file", "")
                if (fileName.isEmpty()) continue
                // Entries without an id fall back to their file name.
                val id = json.optString("id", fileName)
                val file = File(dir, fileName)
                // A missing timestamp reads as 0, which sorts as the oldest entry.
                val createdAt = json.optLong("at", 0L)
                // writeEntries stores a null transcript as "", so an empty string reads back as
                // null.
                val text = json.optString("text", "").takeIf { it.isNotEmpty() }
                val note = json.optString("note", "").takeIf { it.isNotEmpty() }
                val metrics = json.optJSONObject("m")?.toString()
                entries.add(Entry(id, file, createdAt, text, note, metrics))
            }
        } catch (error: Exception) {
            Log.e(TAG, "Failed to read archive metadata", error)
            // A parse failure returns an empty list and is not cached.
            return emptyList()
        }
        if (sealed != null) memo = sealed to entries
        return entries
    }

    private fun writeEntries(entries: List<Entry>) {
        val array = JSONArray()
        entries.forEach { entry ->
            array.put(JSONObject().apply {
                put("id", entry.id)
                put("file", entry.file.name)
                put("at", entry.createdAt)
                put("text", entry.transcript ?: "")
                if (!entry.note.isNullOrEmpty()) put("note", entry.note)
                // Metrics must parse as a JSON object, or JSONObject throws out of this write.
                if (!entry.metrics.isNullOrEmpty()) put("m", JSONObject(entry.metrics))
            })
        }
        SecureStore.putString(prefs, KEY, array.toString())
    }
}
