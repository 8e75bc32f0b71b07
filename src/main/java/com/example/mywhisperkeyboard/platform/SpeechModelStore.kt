package com.example.mywhisperkeyboard.platform

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.mywhisperkeyboard.core.SpeechModels
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.SequenceInputStream
import java.security.MessageDigest
import java.util.Collections
import java.util.zip.ZipInputStream

/**
 * Installed speech-model storage: one directory per model.
 *
 * `filesDir/speech/<model-id>/` holds the model's own files plus a `model.json`
 * recording the [SpeechModels.Model].
 *
 *  - an install unpacks into a temporary sibling and is renamed into place, so a
 *    half-written install is never read as a model;
 *  - archive entries are confined to the target directory (a hostile zip cannot
 *    write outside it).
 */
class SpeechModelStore(private val context: Context) {

    companion object {
        /** The directory every installed model lives under. */
        const val DIR = "speech"
        /** The settings key holding the active model's id; "" means none. */
        const val ACTIVE_KEY = "speech_model"
        private const val TAG = "SpeechModelStore"
        private const val TEMP_PREFIX = ".installing-"
    }

    fun dirFor(id: String): File = File(root(), id)

    /** Installed models, sorted by directory name. */
    fun installed(): List<SpeechModels.Model> {
        // Staging directories are skipped; their name also never equals the recorded id, so read()
        // would reject them anyway.
        val dirs = root()
            .listFiles { d -> d.isDirectory && !d.name.startsWith(TEMP_PREFIX) }
            ?: return emptyList()
        return dirs.sortedBy { it.name }.mapNotNull { read(it) }
    }

    fun get(id: String): SpeechModels.Model? = read(dirFor(id))

    fun isInstalled(id: String): Boolean = get(id) != null

    /**
     * Which installed model the user wants, or null when none is named or the
     * named one is not installed.
     */
    fun active(): SpeechModels.Model? {
        // getString may return null, so orEmpty() folds it into "" (none).
        val id = prefs().getString(ACTIVE_KEY, "").orEmpty()
        if (id.isEmpty()) return null
        return get(id)
    }

    /** Write the active speech model; null clears it. */
    fun setActive(id: String?) {
        // Clearing stores "" rather than removing the key, which active() reads as none.
        prefs().edit().putString(ACTIVE_KEY, id ?: "").apply()
    }

    /** Absolute path of one of a model's files, ready to hand to an engine. */
    fun pathOf(model: SpeechModels.Model, role: String): String =
        File(dirFor(model.id), model.files.getValue(role)).absolutePath

    /**
     * Install a model from its parts on disk.
     *
     * It verifies the parts against the model's checksum BEFORE unpacking. The
     * parts are read in order as one stream, so the archive is never written
     * out as a single file.
     *
     * @return null on success, otherwise a refusal the UI shows verbatim.
     */
    fun install(parts: List<File>, model: SpeechModels.Model): String? {
        if (parts.size != model.parts.size)
            return "Expected ${model.parts.size} part(s), got ${parts.size}"
        // A zero-length part is refused here, before any hashing.
        if (parts.any { !it.exists() || it.length() == 0L })
            return "A part is missing or empty"

        // The digest is lowercase hex, and string equality is case-sensitive, so the manifest
        // value must be lowercase too.
        if (sha256(parts) != model.sha256)
            return "The download did not match the manifest and was refused"

        val staging = File(root(), TEMP_PREFIX + model.id)
        // Clears leftovers from an interrupted earlier install so they cannot mix with this
        // archive's files.
        staging.deleteRecursively()
        if (!staging.mkdirs()) return "Could not make room for the model"

        try {
            unpack(parts, staging)
        } catch (e: Exception) {
            Log.w(TAG, "Could not unpack ${model.id}", e)
            staging.deleteRecursively()
            return "Could not unpack the model: ${e.message ?: "unknown error"}"
        }

        // Refuse an archive missing a file for a role its family needs.
        for (role in SpeechModels.rolesFor(model.family)) {
            val f = File(staging, model.files.getValue(role))
            if (!f.isFile || f.length() == 0L) {
                staging.deleteRecursively()
                return "The archive is missing ${model.files[role]}"
            }
        }

        // The record is written last, inside the staging directory, so a
        // directory without a readable record is by definition incomplete and
        // read() ignores it.
        try {
            File(staging, "model.json").writeText(model.toJson().toString(2))
        } catch (_: Exception) {
            staging.deleteRecursively()
            return "Could not write the model's record"
        }

        val dest = dirFor(model.id)
        // The old install is removed first because renameTo does not merge into an existing
        // directory; until the rename succeeds, no copy of this model is installed.
        dest.deleteRecursively()
        if (!staging.renameTo(dest)) {
            staging.deleteRecursively()
            return "Could not move the model into place"
        }
        return null
    }

    /** Uninstall a model. Deleting the active one drops the preference back to
     * none rather than naming a model that is gone. */
    fun remove(id: String) {
        dirFor(id).deleteRecursively()
        // Compares the stored id rather than calling active(), which already returns null once the
        // directory is gone and so would never clear the setting.
        if (prefs().getString(ACTIVE_KEY, "").orEmpty() == id) setActive(null)
    }

    /** Bytes a model (or everything under the root) occupies. */
    fun sizeBytes(id: String? = null): Long {
        // With no id, this counts every entry under the root, staging leftovers included.
        val dirs = if (id == null) root().listFiles()?.toList() ?: emptyList() else listOf(dirFor(id))
        return dirs.sumOf { d -> d.walkTopDown().filter { it.isFile }.sumOf { it.length() } }
    }

    fun count(): Int = installed().size

    /**
     * Read one installed model, or null when its record is missing or
     * unreadable, names another id than the directory, or any file its family
     * needs is absent or empty.
     */
    private fun read(dir: File): SpeechModels.Model? {
        val record = File(dir, "model.json")
        if (!record.isFile) return null
        val model = try {
            SpeechModels.parseModel(JSONObject(record.readText()))
        } catch (_: Exception) {
            null
        } ?: return null
        // A record copied under another directory name is not accepted.
        if (model.id != dir.name) return null
        for (role in SpeechModels.rolesFor(model.family)) {
            val f = File(dir, model.files.getValue(role))
            if (!f.isFile || f.length() == 0L) return null
        }
        return model
    }

    /**
     * Concatenate the parts into a stream and unpack the archive.
     *
     * Every entry must be a plain file directly under [into]; directory entries
     * are skipped and any name with a path separator, "..", or nothing at all
     * is refused.
     */
    private fun unpack(parts: List<File>, into: File) {
        // Parts are read back to back as one zip, in list order, which must be the same order
        // sha256() hashed them in.
        val stream = SequenceInputStream(Collections.enumeration(parts.map { FileInputStream(it) }))
        ZipInputStream(BufferedInputStream(stream, 8192)).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                if (!entry.isDirectory) {
                    val name = entry.name
                    // Throws IllegalArgumentException, which install() catches and reports with
                    // this message.
                    require(!name.contains('/') && !name.contains('\\') && name != ".." && name.isNotEmpty()) {
                        "refusing entry '$name'"
                    }
                    FileOutputStream(File(into, name)).use { out -> zip.copyTo(out) }
                    zip.closeEntry()
                }
                entry = zip.nextEntry
            }
        }
    }

    /** SHA-256 over a sequence of parts, streamed — nothing is held whole. */
    private fun sha256(parts: List<File>): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        for (part in parts) {
            FileInputStream(part).use { input ->
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    digest.update(buf, 0, n)
                }
            }
        }
        // 32 digest bytes become 64 characters; for example, byte 0x0a becomes "0a".
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun root(): File = File(context.filesDir, DIR)

    private fun prefs(): SharedPreferences =
        context.getSharedPreferences("WhisperIMESettings", Context.MODE_PRIVATE)
}
