/*
 * Tests four text helpers. DailyRollup stores per-day counter rows as pipe-separated text, merges
 * days by date and turns two counter snapshots into one day. PageText strips page furniture from a
 * page's lines and reports how much it removed and whether it cut the text short. TranscriptEdit
 * compares a transcript with the text it ended up as, and TranscriptJoin decides the spacing
 * before appended text.
 */
package com.example.mywhisperkeyboard.core

import com.example.mywhisperkeyboard.core.DailyRollup.Day
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TextTest {

    @Test
    fun dailyRollupReadsBackWhatItWrites() {
        // The first day has eight counters and the second seven, so the last counter has a default
        // value.
        val days = listOf(Day("2026-12-01", 500, 90, 7, 60_000, 40, 9000, 2, 1200), Day("2026-12-02", 5, 1, 0, 1000, 0, 0, 0))
        // format and parse round-trip both row lengths.
        assertEquals(days, DailyRollup.parse(DailyRollup.format(days)))
        // "bad|row" has too few fields and the third row has a non-number, so only the first row
        // survives.
        assertEquals(days.take(1), DailyRollup.parse("2026-12-01|500|90|7|60000|40|9000|2|1200\nbad|row\n2026-12-03|x|1|1|1|1|1|1"))
        // Whitespace around a row is trimmed.
        assertEquals(Day("d", 1, 1, 1, 1, 1, 1, 1), DailyRollup.parse(" d|1|1|1|1|1|1|1 ").single())

        val empty = Day("2026-12-03", 0, 0, 0, 0, 0, 0, 0)
        // A day whose counters are all zero is not added.
        assertEquals(days, DailyRollup.add(days, empty))
        val replaced = days[1].copy(chars = 9)
        // A day with the same date replaces the old one, and the list comes back in date order
        // even though the input was reversed.
        assertEquals(listOf(days[0], replaced), DailyRollup.add(listOf(days[1], days[0]), replaced))
        // keep = 1 keeps only the latest day.
        assertEquals(listOf(replaced), DailyRollup.add(days, replaced, keep = 1))
        // series returns one day per requested date, in the order asked, with zeros for dates it
        // has no row for.
        assertEquals(listOf(empty, days[0]), DailyRollup.series(days, listOf("2026-12-03", "2026-12-01")))

        val before = longArrayOf(10, 2, 0, 100, 0, 0, 0)
        // Counters are subtracted element by element: 15-10=5, 3-2=1, 150-100=50.
        assertEquals(Day("t", 5, 1, 0, 50, 0, 0, 0), DailyRollup.difference("t", before, longArrayOf(15, 3, 0, 150, 0, 0, 0)))
        // Here the first counter fell from 10 to 4, and the result is the after values themselves.
        assertEquals(Day("t", 4, 1, 0, 50, 0, 0, 0, 0), DailyRollup.difference("t", before + 5, longArrayOf(4, 1, 0, 50, 0, 0, 0, 0)))
        // Returns null when nothing changed, or when the two arrays differ in length.
        assertNull(DailyRollup.difference("t", before, before))
        assertNull(DailyRollup.difference("t", longArrayOf(1), before))
    }

    @Test
    fun pageTextKeepsTheArticleAndSaysWhatWentAway() {
        val prose = "The council voted on Tuesday to extend the tram line to the harbour district."
        val page = listOf(
            "Skip to main content", "Home", "News", "Sport", "Weather",
            "Trams", prose, "Home", "News", "Sport", "It will open in 2029, officials said.",
            "We use cookies to improve your experience", "Contact", "Contact",
        ).joinToString("\n  ")
        // Of the 14 lines, the skip link, the four nav lines, their repeat, the cookie notice and
        // both "Contact" lines go, which is 10. Four lines remain.
        val cleaned = PageText.clean(page)
        assertEquals("Weather\nTrams\n$prose\nIt will open in 2029, officials said.", cleaned.text)
        assertEquals(10, cleaned.droppedLines)
        assertEquals("%,d characters, 10 lines of page furniture removed".format(cleaned.text.length), cleaned.describe())
        assertEquals("1 character, 1 line of page furniture removed", PageText.Cleaned("x", 1, 1, false, 9).describe())

        // Both copies of the sentence do not fit in 100 characters, so only the first is kept and
        // truncated is set.
        val long = PageText.clean("$prose $prose", limit = 100)
        assertEquals(prose, long.text)
        assertTrue(long.truncated && long.describe().endsWith(" · only the first part fits"))
        assertTrue(PageText.clean(" \n\t").isEmpty)
        val mentions = "Riders who sign up for the newsletter will find the privacy policy in the catalog in print."
        // Prose that merely mentions newsletter, privacy and catalog is kept.
        assertEquals(mentions, PageText.clean(mentions).text)
    }

    @Test
    fun transcriptEditsAndJoins() {
        // Verdict is the original's 5 words with 0 changed. The added "Ok." and "please" and the
        // capital M do not count as edits.
        assertEquals(TranscriptEdit.Verdict(5, 0), TranscriptEdit.compare("meet me at the station", "Ok. Meet me at the station please"))
        val changed = TranscriptEdit.compare("meet me at the station", "meet me at the bus station")
        assertEquals(TranscriptEdit.Verdict(5, 1), changed)
        assertTrue(changed!!.edited)
        // Text this different gives null, and so does a blank original.
        assertNull(TranscriptEdit.compare("meet me at the station", "something else entirely now then"))
        assertNull(TranscriptEdit.compare("  ", "x"))
        // Case, runs of whitespace and the final period are ignored; only a→the and test→best
        // differ.
        assertEquals(2, TranscriptEdit.differ("It's   a\ttest.", "it's the best"))
        assertEquals(3, TranscriptEdit.wordCount(" one, two\nthree "))

        // A space goes before the next text unless the previous one ends in a space, the next
        // starts with punctuation or an apostrophe, or there is no previous text.
        assertEquals(" next", TranscriptJoin.spaced("word", "next"))
        assertEquals("next", TranscriptJoin.spaced("word ", "next"))
        assertEquals(", next", TranscriptJoin.spaced("word", ", next"))
        assertEquals("'s fine", TranscriptJoin.spaced("it", "'s fine"))
        assertEquals("next", TranscriptJoin.spaced(null, "next"))
    }
}
