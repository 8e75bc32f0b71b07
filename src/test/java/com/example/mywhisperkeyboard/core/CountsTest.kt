package com.example.mywhisperkeyboard.core

import com.example.mywhisperkeyboard.core.WordJournal.Entry
import com.example.mywhisperkeyboard.core.WordJournal.Growth
import kotlin.math.sqrt
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CountsTest {
    private val day = 86_400_000L

    @Test
    fun wordJournalCountsAndReadsBack() {
        assertEquals("claude", WordJournal.normalise(" \"Claude.\" "))
        assertEquals(listOf(null, null, null), listOf("b2b", "--", "").map(WordJournal::normalise))
        val heard = WordJournal.bump(WordJournal.bump(null, "tram", 10 * day), "tram", 20 * day)
        assertEquals(Entry("tram", 2, 10 * day, 20 * day), heard)

        val entries = listOf(heard, Entry("old", 9, 0, day), Entry("new", 1, 19 * day, 19 * day), Entry("few", 2, 0, day))
        assertEquals(entries.associateBy { it.word }, WordJournal.parse(WordJournal.format(entries) + "\nbad\u001Frow\n\u001F1\u001F1\u001F1"))
        assertEquals(listOf("tram", "new"), WordJournal.recent(entries, 20 * day, 7).map { it.word })
        assertEquals(listOf("old"), WordJournal.dropped(entries, 20 * day, 7).map { it.word })
        assertEquals(listOf("tram", "new"), WordJournal.arrived(entries, 20 * day, 10).map { it.word })
        assertEquals(14L, WordJournal.totalTokens(entries))

        val growth = WordJournal.addGrowth(listOf(Growth("2026-12-02", 9, 4)), Growth("2026-12-01", 5, 3))
        assertEquals(growth, WordJournal.parseGrowth(WordJournal.formatGrowth(growth) + "\nx\u001F1"))
        assertEquals(growth, WordJournal.addGrowth(growth, Growth("2026-12-03", 0, 0)))
        assertEquals(listOf(5L to 3, 9L to 4), WordJournal.growthPoints(growth.reversed()))
        val pairs = mapOf(WordJournal.pairKey("tram", "line") to 3)
        assertEquals(pairs, WordJournal.parsePairs(WordJournal.formatPairs(pairs) + "\nx\u001Fmany"))
        assertEquals("tram" to "line", WordJournal.splitPair("tram line"))
        assertNull(WordJournal.splitPair("tram "))
    }

    @Test
    fun pairsScoreA2x2Table() {
        // together 10, first 20, second 30, of 100: expected counts 6, 14, 24, 56.
        assertEquals(4.473350049571542, Pairs.logLikelihood(10, 20, 30, 100)!!, 1e-9)
        assertEquals(4 / sqrt(10.0), Pairs.tScore(10, 20, 30, 100)!!, 1e-9)
        assertNull(Pairs.logLikelihood(1, 20, 30, 100))
        assertNull(Pairs.logLikelihood(21, 20, 30, 100))
        assertNull(Pairs.logLikelihood(10, 20, 30, 0))
        assertNull(Pairs.tScore(0, 20, 30, 100))
    }

    @Test
    fun pcmConversions() {
        val bytes = byteArrayOf(0x00, 0x40, 0x00, 0xC0.toByte(), 0xFF.toByte(), 0x7F, 0x01)
        assertArrayEquals(floatArrayOf(0.5f, -0.5f, 32767 / 32768f), Pcm.fromPcm16(bytes), 0f)
        assertArrayEquals(floatArrayOf(0.5f), Pcm.fromPcm16(bytes, 3), 0f)
        assertArrayEquals(floatArrayOf(2f, 6f), Pcm.toMono(floatArrayOf(1f, 3f, 5f, 7f), 2), 0f)
        assertArrayEquals(floatArrayOf(0f, 2f), Pcm.resample(floatArrayOf(0f, 1f, 2f, 3f), 4, 2), 0f)
        assertArrayEquals(floatArrayOf(0f, 0.5f, 1f, 1f), Pcm.resample(floatArrayOf(0f, 1f), 1, 2), 0f)
        assertEquals(0.5, Pcm.seconds(FloatArray(8000), Pcm.MODEL_RATE), 0.0)
        assertEquals(0.0, Pcm.seconds(FloatArray(8), 0), 0.0)
    }

    @Test
    fun touchProfileLearnsSteadyLeans() {
        val p = TouchProfile()
        repeat(TouchProfile.MIN_TAPS) { i ->
            p.observe("qwerty", 'a', 0.2f + if (i % 2 == 0) 0.01f else -0.01f, 0f)
            p.observe("qwerty", 's', 0.9f + if (i % 2 == 0) 0.01f else -0.01f, 0f)
            p.observe("qwerty", 'd', if (i % 2 == 0) 0.5f else -0.5f, 0f)
            p.observe("qwerty", '1', 0.3f, 0f)
            p.observe("qwerty", 'f', 2f, 0f)
        }
        p.observe("qwerty", 'g', 0.3f, 0.3f)
        assertArrayEquals(floatArrayOf(0.2f, 0f), p.offset("qwerty", 'a'), 1e-4f)
        assertArrayEquals(floatArrayOf(TouchProfile.MAX_OFFSET, 0f), p.offset("qwerty", 's'), 0f)
        assertNull(p.offset("qwerty", 'd'))
        assertNull(p.offset("qwerty", 'g'))
        assertEquals(listOf('a', 's'), p.moved("qwerty").map { it.first })
        val lean = p.lean("qwerty")!!
        assertEquals(listOf(91, 4), listOf(lean.taps, lean.keys))
        assertEquals((0.2 * 30 + 0.9 * 30 + 0.3) / 91, lean.meanX, 1e-6)

        val back = TouchProfile.read(p.write() + "qwerty ? 1 0 0 0 0\n")
        assertArrayEquals(p.offset("qwerty", 'a'), back.offset("qwerty", 'a'), 0f)
        assertEquals(91, back.taps("qwerty"))
        assertEquals(0, TouchProfile.read("other header\n" + p.write().substringAfter('\n')).taps())
    }

    @Test
    fun correctionLevelsAndEmoji() {
        for (level in CorrectionLevel.entries) {
            assertEquals(level, CorrectionLevel.of(level.autocorrect, level.aggressive, level.underline))
        }
        assertEquals(CorrectionLevel.OFF, CorrectionLevel.of(false, true, false))
        assertEquals(CorrectionLevel.FIX, CorrectionLevel.of(true, false, false))
        assertEquals(listOf("auto_correct_enabled" to true, "auto_correct_aggressive" to false,
            "grammar_rules_enabled" to true, "underline_mistakes" to true), CorrectionLevel.FIX.switches())
        assertEquals(listOf(false, false, false, true), CorrectionLevel.UNDERLINE.switches().map { it.second })

        for (category in EmojiData.CATEGORIES) {
            assertEquals(0, category.emoji.size % EmojiData.COLUMNS)
            assertTrue(category.emoji.none { it.isBlank() || ' ' in it })
        }
        assertTrue("1️⃣" in EmojiData.CATEGORIES.last().emoji && "✌️" in EmojiData.CATEGORIES[1].emoji)
    }
}
