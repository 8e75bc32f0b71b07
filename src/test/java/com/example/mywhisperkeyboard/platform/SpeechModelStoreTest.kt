/*
 * Installs a speech model from an archive split into two part files. The parts are joined, the
 * archive's SHA-256 is checked against the model's sha256, and it is unpacked into a directory for
 * that model id. The tests then list, activate and remove it, with the active id kept in shared
 * preferences. install returns null on success or a sentence giving why it refused. installed()
 * and get() read only records found in a directory of their own id, and Model round-trips through
 * JSON.
 */
package com.example.mywhisperkeyboard.platform

import com.example.mywhisperkeyboard.core.SpeechModels
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SpeechModelStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = SpeechModelStore(context)

    /**
     * Builds an in-memory zip whose entries are the given names and texts.
     */
    private fun zip(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { (name, text) -> z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()) } }
    }.toByteArray()

    /** The archive split in two parts on disk, and a model describing it. */
    private fun parts(archive: ByteArray, id: String = "tiny"): Pair<List<File>, SpeechModels.Model> {
        // Splitting in the middle means install has to join the parts in order before the hash
        // matches.
        val half = archive.size / 2
        val files = listOf(archive.copyOfRange(0, half), archive.copyOfRange(half, archive.size))
            .mapIndexed { i, bytes -> File(context.cacheDir, "$id.part$i").apply { writeBytes(bytes) } }
        // The hash is lowercase hex, taken over the whole archive and not over each part.
        val sha = MessageDigest.getInstance("SHA-256").digest(archive).joinToString("") { "%02x".format(it) }
        // The files map ties the role "model" to ggml.bin. The two-item list matches the two part
        // files, as the part-count error below shows.
        return files to SpeechModels.Model(id, "Tiny", "whisper", mapOf("model" to "ggml.bin"), listOf("a", "b"), sha)
    }

    @Test
    fun installsListsActivatesAndRemovesAModel() {
        val (files, model) = parts(zip("ggml.bin" to "weights", "readme.txt" to "hi"))
        assertNull(store.install(files, model))
        assertEquals(listOf(model), store.installed())
        assertEquals(model, store.get("tiny"))
        // pathOf resolves a role to its unpacked file.
        assertEquals("weights", File(store.pathOf(model, "model")).readText())
        store.setActive("tiny")
        assertEquals(model, store.active())
        store.remove("tiny")
        assertNull(store.active())
        // Removing the active model stores "" under ACTIVE_KEY rather than leaving the old id.
        assertEquals("", context.getSharedPreferences("WhisperIMESettings", 0).getString(SpeechModelStore.ACTIVE_KEY, null))
        assertTrue(store.installed().isEmpty())
    }

    @Test
    fun refusesWhatItCannotTrust() {
        val (files, model) = parts(zip("ggml.bin" to "weights"))
        assertEquals("Expected 2 part(s), got 1", store.install(files.take(1), model))
        // A sha256 that differs from the archive's hash is refused.
        assertEquals("The download did not match the manifest and was refused", store.install(files, model.copy(sha256 = "0".repeat(64))))
        // An entry that climbs out with ".." is refused, and so is one placed in a subdirectory.
        for (name in listOf("../x", "a/b")) {
            val (bad, m) = parts(zip(name to "x"))
            assertEquals("Could not unpack the model: refusing entry '$name'", store.install(bad, m))
        }
        // The archive must contain each file named in the model's files map.
        val (missing, m) = parts(zip("other.bin" to "x"))
        assertEquals("The archive is missing ggml.bin", store.install(missing, m))
        // Once the second part is emptied, the error names the empty part instead of a hash
        // mismatch.
        files[1].writeBytes(ByteArray(0))
        assertEquals("A part is missing or empty", store.install(files, model))
    }

    @Test
    fun readsOnlyCompleteRecordsUnderTheirOwnId() {
        val (files, model) = parts(zip("ggml.bin" to "weights"))
        store.install(files, model)
        // Neither a ".installing-next" directory nor a directory "copy" holding tiny's model.json
        // shows up. A record counts only under its own id.
        File(context.filesDir, "speech/.installing-next").mkdirs()
        File(context.filesDir, "speech/copy").apply { mkdirs() }.also { copy ->
            File(store.dirFor("tiny"), "ggml.bin").copyTo(File(copy, "ggml.bin"))
            File(store.dirFor("tiny"), "model.json").copyTo(File(copy, "model.json"))
        }
        assertEquals(listOf("tiny"), store.installed().map { it.id })
        assertNull(store.get("copy"))
    }

    @Test
    fun modelsRoundTripThroughJson() {
        val model = parts(zip("ggml.bin" to "w")).second
        assertEquals(model, SpeechModels.parseModel(model.toJson()))
        // The record is rejected for an unknown family, a role that rolesFor does not give, or a
        // missing sha256.
        assertNull(SpeechModels.parseModel(model.toJson().put("family", "other")))
        assertNull(SpeechModels.parseModel(model.toJson().put("files", JSONObject().put("vocab", "v.bin"))))
        assertNull(SpeechModels.parseModel(model.toJson().apply { remove("sha256") }))
        assertEquals(listOf("model"), SpeechModels.rolesFor("whisper"))
    }
}
