/*
 * Decodes swipe paths drawn straight between the centres of a QWERTY layout made up for the test.
 * GlideDecoder scores the drawn shape and uses WordPredictor's dictionary ranks as the language
 * prior. The tests cover decoding, taps, pauses and contractions, the prior's formula, the
 * predictor's rank rules, Contractions' case matching and SessionMetrics' counts for one session.
 */
package com.example.mywhisperkeyboard.platform

import android.text.InputType
import com.example.mywhisperkeyboard.core.Contractions
import com.example.mywhisperkeyboard.core.Glide
import com.example.mywhisperkeyboard.core.Glide.Place
import kotlin.math.ln
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GlideDecoderTest {
    /**
     * The decoder shares this predictor, so the rank assertions below also describe the prior it
     * uses.
     */
    private val predictor = WordPredictor(RuntimeEnvironment.getApplication())
    private val decoder = GlideDecoder(predictor)

    /** A QWERTY layout with keys 100 wide. */
    private val keys = listOf("qwertyuiop" to 0f, "asdfghjkl" to 50f, "zxcvbnm" to 150f).withIndex()
        .flatMap { (row, r) -> r.first.mapIndexed { i, c -> c to Pair(50f + r.second + 100f * i, 50f + 100f * row) } }
        .toMap()

    /** A finger drawn straight from key to key through [word]'s letters. */
    private fun path(word: String): List<Glide.Point> = word.zipWithNext().flatMap { (a, b) ->
        val (ax, ay) = keys.getValue(a)
        // Each letter pair adds ten points spaced evenly from the first key towards the second.
        // The last key's centre is then added so the path ends on the final letter.
        val (bx, by) = keys.getValue(b)
        (0 until 10).map { Glide.Point(ax + (bx - ax) * it / 10, ay + (by - ay) * it / 10) }
    } + keys.getValue(word.last()).let { Glide.Point(it.first, it.second) }

    /**
     * Returns the top candidate's word, or null if there are none, using a key width of 100.
     */
    private fun best(word: String, pauses: List<Glide.Pause> = emptyList()) =
        decoder.decode(path(word), keys, 100f, pauses = pauses).firstOrNull()?.word

    @Test
    fun aDrawnWordDecodesToThatWordFirst() {
        assertEquals("hello", best("hello"))
        assertEquals("the", best("the"))
        assertEquals("world", best("world"))
    }

    @Test
    fun tapsPausesAndContractions() {
        // 'g' is fifth in the middle row: x = 50 + 50 + 100*4 = 500, y = 50 + 100 = 150.
        val (x, y) = keys.getValue('g')
        // A 20-unit movement on one key is a tap, and it decodes to nothing.
        assertTrue(decoder.decode(listOf(Glide.Point(x, y), Glide.Point(x + 20, y)), keys, 100f).isEmpty())

        assertEquals("to", best("to"))
        val o = keys.getValue('o').let { Glide.Point(it.first, it.second) }
        // A pause at the end over 'o' turns "to" into "too".
        assertEquals("too", best("to", listOf(Glide.Pause(o, Place.END))))

        // expand adds the apostrophe to "dont" but leaves "were" as it is.
        assertEquals("don't", decoder.expand("dont"))
        assertEquals("were", decoder.expand("were"))
        val line = predictor.languageRankLine()!!
        val rank = 40
        // With rank 40, the prior is -LANGUAGE_WEIGHT * (first + second * ln 41), using the line
        // that languageRankLine returns.
        assertEquals(-GlideDecoder.LANGUAGE_WEIGHT * (line.first + line.second * ln(rank + 1.0).toFloat()),
            decoder.prior("dont", WordPredictor.DICTIONARY_BASE + rank, null, line), 1e-5f)
    }

    @Test
    fun thePredictorsRules() {
        val ranks = ArrayList<Int>()
        // Frequencies arrive as DICTIONARY_BASE plus rank, and they agree with dictionaryRank.
        predictor.forEachWordStarting(setOf('w')) { word, freq ->
            assertTrue(word.startsWith("w"))
            ranks.add(freq - WordPredictor.DICTIONARY_BASE)
            assertEquals(predictor.dictionaryRank(word), freq - WordPredictor.DICTIONARY_BASE)
        }
        // Words are visited in rising rank order.
        assertEquals(ranks.sorted(), ranks)
        // An unknown word has rank -1 and no glide language score.
        assertEquals(-1, predictor.dictionaryRank("qzxv"))
        assertNull(predictor.glideLanguage("qzxv", null))
        // A known previous word ("of") raises the score; an unknown one scores the same as none.
        assertTrue(predictor.glideLanguage("the", "of")!! > predictor.glideLanguage("the", null)!!)
        assertEquals(predictor.glideLanguage("the", null), predictor.glideLanguage("the", "qzxv"))
        assertTrue(predictor.languageRankLine()!!.second < 0f)
        assertTrue("don't" in WordPredictor.CONTRACTIONS && "" !in WordPredictor.CONTRACTIONS)
    }

    @Test
    fun contractionsMatchTheCaseTyped() {
        assertEquals("don't", Contractions.of("dont"))
        assertEquals("Don't", Contractions.of("Dont"))
        assertEquals("DON'T", Contractions.of("DONT"))
        assertNull(Contractions.of("hello"))
        assertTrue(Contractions.typedForms.none { it.isBlank() })
    }

    @Test
    fun sessionMetricsCountASession() {
        // Three keystrokes give chars_typed 3; the backspace adds nothing to it.
        val m = SessionMetrics()
        m.begin(now = 0L, layout = "qwerty", openedTo = "text", numberRow = true, glide = true)
        for (t in listOf(1000L, 3000L, 10_000L)) m.recordKeystroke(t)
        m.recordBackspace(10_500L)
        assertEquals(null, m.recordCharacterReached('a', 1000L))
        // 250 ms after 'a', a letter is charged to the "" baseline key, while '?' is charged under
        // its own name.
        assertEquals(SessionMetrics.Charged("", 250L), m.recordCharacterReached('b', 1250L))
        assertEquals(SessionMetrics.Charged("?", 250L), m.recordCharacterReached('?', 1500L))
        assertEquals(null, m.recordCharacterReached(' ', 1600L))
        // The space gives null, and so does 'c', which arrives 18.4 s after the last character.
        assertEquals(null, m.recordCharacterReached('c', 20_000L))
        m.recordCompletion(WordPredictor.Completion(firstSighting = true, wasUnknown = true))
        // A check with 0 words is not counted, so transcripts_checked is 1, with 4 words.
        m.recordTranscriptChecked(0, 0)
        m.recordTranscriptChecked(4, 1)
        m.recordFieldType("email")
        m.recordFieldType("email")
        val f = m.toFields(60_000L)
        assertEquals(60_000L, f["duration_ms"])
        // The 2000 ms and 500 ms gaps add up to 2500; the 7000 ms gap is not counted as active.
        assertEquals(2500L, f["active_ms"])
        assertEquals(3, f["chars_typed"])
        // Each entry is a count followed by total milliseconds: one baseline sample of 250 ms, and
        // one '?' sample of 250 ms.
        assertEquals(listOf<Any>(1, 250L), f["key_baseline"])
        assertEquals(mapOf("?" to listOf(1L, 250L)), f["key_reach"])
        assertEquals(listOf(1, 1, 1, 4), listOf(f["words_learned"], f["words_unknown"], f["transcripts_checked"], f["transcript_words"]))
        assertEquals(mapOf("email" to 2), f["field_types"])
        assertEquals(true, f["glide"])
        assertTrue(m.hasActivity())

        val text = InputType.TYPE_CLASS_TEXT
        // isPassword takes precedence over the number class. Text variations other than email map
        // to "text", and 0 maps to "other".
        assertEquals("password", SessionMetrics.fieldKind(InputType.TYPE_CLASS_NUMBER, isPassword = true))
        assertEquals("number", SessionMetrics.fieldKind(InputType.TYPE_CLASS_NUMBER, false))
        assertEquals("email", SessionMetrics.fieldKind(text or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, false))
        assertEquals("text", SessionMetrics.fieldKind(text or InputType.TYPE_TEXT_VARIATION_PERSON_NAME, false))
        assertEquals("other", SessionMetrics.fieldKind(0, false))
    }
}
