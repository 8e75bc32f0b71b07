/*
 * Tests three stores. SecureStore seals strings kept in shared preferences. AddressBook remembers
 * email and web addresses found in text, with counts and recency, and writes them to an encrypted
 * file, under a cap taken from the preferences. RecordingArchive tracks recording files with their
 * transcripts or failures, keeps its list sealed in preferences and prunes audio and entries by
 * two caps. Each test first registers the key store stub that the sealing relies on.
 */
package com.example.mywhisperkeyboard.platform

import android.content.Context
import com.example.mywhisperkeyboard.core.Address
import com.example.mywhisperkeyboard.core.Address.Kind
import com.example.mywhisperkeyboard.stubs.AndroidKeyStoreStub
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("WhisperIMESettings", Context.MODE_PRIVATE)

    @Before
    fun setUp() = AndroidKeyStoreStub.register()

    @Test
    fun secureStoreSealsWhatItKeeps() {
        SecureStore.putString(prefs, "k", "plain words")
        // The stored value no longer contains the plain words.
        assertFalse(prefs.getString("k", null)!!.contains("plain"))
        assertEquals("plain words", SecureStore.getString(prefs, "k"))
        // Both an absent key and a value that was never sealed read back as "", not as an error.
        assertEquals("", SecureStore.getString(prefs, "absent"))
        prefs.edit().putString("k", "not sealed").commit()
        assertEquals("", SecureStore.getString(prefs, "k"))
        // Unsealing arbitrary input throws instead of returning text.
        assertTrue(runCatching { SecureStore.unseal("AAAA") }.isFailure)
    }

    @Test
    fun addressBookRemembersOffersAndForgets() {
        val book = AddressBook(context)
        // The email and the web address are both found, and the sentence's final period is left
        // off "docs".
        assertEquals(2, book.rememberAllIn("mail me at ann@example.org or see https://www.example.com/docs.", true, 100L))
        // With allowed false nothing is stored and the count is 0.
        assertEquals(0, book.rememberAllIn("bob@example.net", allowed = false, now = 150L))
        // remember returns true only for text that is an address.
        assertFalse(book.remember("not an address", true, 200L))
        assertTrue(book.remember("ann@example.org", true, 300L))
        assertTrue(book.remember("http://annex.io", true, 400L))
        // Most recent first: annex.io at 400, ann@ at 300, docs at 100. bob was never stored.
        assertEquals(listOf("http://annex.io", "ann@example.org", "https://www.example.com/docs"), book.recent().map { it.text })
        // Matching ignores case.
        assertEquals(listOf("ann@example.org", "http://annex.io"), book.matching("ANN").map { it.text })
        // "exa" finds the email but not the web address that also contains "example".
        assertEquals(listOf("ann@example.org"), book.matching("exa").map { it.text })
        assertEquals(listOf("https://www.example.com/docs"), book.matching("www", Kind.WEB).map { it.text })
        // Two web addresses are stored: docs and annex.io.
        assertEquals(2, book.count(Kind.WEB))
        book.flush()

        // After flush, the file on disk shows none of the addresses in plain text.
        val bytes = File(context.filesDir, "addresses.enc").readText()
        assertFalse(bytes.contains("ann@") || bytes.contains("example"))
        val again = AddressBook(context)
        // A fresh book reads the file back. ann@ was remembered at 100 and at 300, so times is 2.
        assertEquals(2, again.all().first { it.text == "ann@example.org" }.times)
        again.remove("http://annex.io")
        // The removal persists, since a new book sees 2 of the 3.
        assertEquals(2, AddressBook(context).size())
        again.clear()
        assertEquals(0, AddressBook(context).size())
    }

    @Test
    fun addressBookKeepsWhatTheCapAllows() {
        // A cap of 2 leaves only the two newest addresses.
        prefs.edit().putInt("address_keep", 2).commit()
        val book = AddressBook(context)
        for (i in 1..3) book.remember("u$i@example.org", true, i.toLong())
        assertEquals(listOf("u3@example.org", "u2@example.org"), book.recent().map { it.text })
        prefs.edit().putInt("address_keep", 0).commit()
        for (i in 4..300) book.remember("u$i@example.org", true, i.toLong())
        // With the setting at 0 the book grows past 2: 2 kept plus 297 new makes 299.
        assertEquals(299, book.size())
        // Surrounding parentheses and a trailing comma are stripped.
        assertEquals(Address("https://x.org/a", Kind.WEB), Address.of("(https://x.org/a),"))
        assertNull(Address.of("ann@"))
    }

    @Test
    fun recordingArchiveKeepsEntriesSealed() {
        val archive = RecordingArchive(context)
        // Files are created under their start time, and pending() lists those with no transcript
        // or failure yet, oldest first.
        val first = archive.newRecordingFile(1000L).apply { writeText("audio") }
        val second = archive.newRecordingFile(2000L).apply { writeText("audio") }
        assertEquals(listOf(first, second), archive.pending().map { it.file })
        archive.setTranscript(first, "hello there", """{"ms":5}""")
        // The second transcript replaces the first, and the entry keeps the extra JSON from the
        // earlier call.
        archive.setTranscript(first, "hello again")
        archive.noteFailure(first, "too late")
        archive.noteFailure(second, "no speech")
        // The sealed list in preferences does not show the transcript text.
        assertFalse(prefs.getString("recording_archive", null)!!.contains("hello"))

        val reread = RecordingArchive(context).list()
        // A fresh archive lists entries newest first.
        assertEquals(listOf("2000", "1000"), reread.map { it.id })
        assertEquals(RecordingArchive.Entry("1000", first, 1000L, "hello again", null, """{"ms":5}"""), reread[1])
        // A "no speech" failure marks the entry as answered empty.
        assertTrue(reread[0].answeredEmpty)
        // Nothing is pending once each recording has a transcript or a failure.
        assertTrue(archive.pending().isEmpty())
        archive.delete(reread[0])
        // Deleting an entry also deletes its audio file.
        assertFalse(second.exists())
        archive.clear()
        assertTrue(archive.list().isEmpty() && !first.exists())
    }

    @Test
    fun recordingArchivePrunesByItsCaps() {
        // Allows 1 audio file and 2 text entries; the keep predicate exempts entry "1".
        prefs.edit().putInt(RecordingArchive.KEEP_AUDIO_KEY, 1).putInt(RecordingArchive.KEEP_TEXT_KEY, 2).commit()
        val archive = RecordingArchive(context)
        archive.keep = { it.id == "1" }
        val files = (1..4L).map { archive.newRecordingFile(it).apply { writeText("a") } }
        // Entries 4 and 3 fit the text cap and entry 1 is exempt, but only file 4 survives the
        // audio cap.
        assertEquals(listOf("4", "3", "1"), archive.list().map { it.id })
        assertEquals(listOf(false, false, false, true), files.map { it.exists() })
        archive.keep = null
        archive.newRecordingFile(5L)
        // With keep cleared, entry 1 is pruned and the two newest remain.
        assertEquals(listOf("5", "4"), archive.list().map { it.id })
        // Negative inputs give 25 and 0, a text cap below the audio cap is raised to it (1 becomes
        // 3), and an audio cap of 0 brings the text cap to 0.
        assertEquals(25 to 0, RecordingArchive.caps(-1, -1))
        assertEquals(3 to 3, RecordingArchive.caps(3, 1))
        assertEquals(0 to 0, RecordingArchive.caps(0, 9))
    }
}
