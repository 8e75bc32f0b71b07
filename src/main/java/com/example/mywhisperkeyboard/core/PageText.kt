package com.example.mywhisperkeyboard.core

import java.util.Locale

/**
 * Page text, cleaned before a model reads it.
 *
 * A fetched page arrives as lines of *content* and lines of *page furniture* — “Accept all
 * cookies”, “Skip to main content”, newsletter prompts, share buttons, cookie banners.
 *
 * So furniture is removed, not down-ranked. This is not ML/NLP — it is a short list of known
 * junk phrases plus the structural tells every boiler-plate line shares (it is short and it does
 * not end like a sentence).
 *
 * Deliberately conservative: when a line *might* be content it is kept. A short fragment of
 * article furniture surviving costs the summary nothing; a dropped sentence of real content is
 * the failure this module is for. Pure Kotlin, no state.
 */
object PageText {

    /** One cleaned page plus an account of what was cut, shown to the user rather than silently. */
    data class Cleaned(
        val text: String,
        val keptLines: Int,
        val droppedLines: Int,
        val truncated: Boolean,
        val originalChars: Int,
    ) {
        val isEmpty: Boolean get() = text.isBlank()

        /** Shown to the user: saying what was dropped is what earns trust in a summary. */
        fun describe(): String {
            val size = "%,d character%s".format(text.length, if (text.length == 1) "" else "s")
            val cut = if (droppedLines > 0) {
                ", %,d line%s of page furniture removed".format(
                    droppedLines,
                    if (droppedLines == 1) "" else "s",
                )
            } else {
                ""
            }
            val limited = if (truncated) " · only the first part fits" else ""
            return size + cut + limited
        }
    }

    /**
     * Known boilerplate, matched case-insensitively against lines that do not read as prose
     * (a sentence may mention a privacy policy). Keep entries specific enough that a false
     * match costs little: a false match *drops* real content.
     */
    private val JUNK = listOf(
        "accept all", "accept cookies", "cookie policy", "cookie settings", "we use cookies",
        "manage preferences",
        "privacy policy",
        "skip to main content", "skip to content", "skip navigation",
        "all rights reserved", "terms of service", "terms and conditions",
        "sign in", "sign up", "log in", "subscribe now", "newsletter",
        "share this", "follow us", "back to top",
        "advertisement", "related articles", "most read", "you may also like",
        "javascript is disabled", "enable javascript",
    )

    /** A line that ends like a sentence is content far more often than page furniture does. */
    private val SENTENCE_END = charArrayOf('.', '!', '?', '"', '”').toSet()

    /** Longer than this and it is prose, whatever it ends with. */
    private const val PROSE_CHARS = 60

    /** Runs of short lines at least this long are the page's menus/nav and are dropped. */
    private const val MENU_RUN = 3

    /** Under this a line carries no signal either way and is left for the neighbour test. */
    private const val SENTENCE_CHARS = 25

    private val WHITESPACE = Regex("\\s+")

    /**
     * @param limit hard cap in characters.
     */
    fun clean(raw: String, limit: Int = 12_000): Cleaned {
        val original = raw.length
        val lines = raw.split('\n')
            .map { it.trim().replace(WHITESPACE, " ") }
            .filter { it.isNotEmpty() }

        if (lines.isEmpty()) return Cleaned("", 0, 0, false, original)

        // Navigation and footers repeat; content almost never does.
        val frequency = HashMap<String, Int>()
        for (line in lines) {
            val key = line.lowercase(Locale.ROOT)
            frequency[key] = (frequency[key] ?: 0) + 1
        }

        val kept = lines.filterNot { line ->
            val key = line.lowercase(Locale.ROOT)
            val known = !isProse(line) && JUNK.any { key.contains(it) }
            val repeated = !isProse(line) && (frequency[key] ?: 0) > 1
            known || repeated
        }
        if (kept.isEmpty()) return Cleaned("", 0, lines.size, false, original)

        // Prose clusters, so the content is the span from the first prose line to the last;
        // short lines after the last prose line are the footer, before it the preamble, and
        // runs of short lines in the middle are the page's menus and sidebars.
        val firstProse = kept.indexOfFirst(::isProse)
        val lastProse = kept.indexOfLast(::isProse)
        // Nothing reads like prose (a search results page): keeping everything is the safe
        // failure here.
        if (firstProse < 0) return finish(kept, lines.size, limit, original)

        // A heading is short too, but it sits just before what it titles. Keep two short lines of
        // it: losing a heading quietly is worse than shipping two lines of chrome.
        var start = firstProse
        var taken = 0
        while (start > 0 && taken < 2 && !isProse(kept[start - 1])) {
            start--
            taken++
        }

        return finish(dropRuns(kept.subList(start, lastProse + 1)), lines.size, limit, original)
    }

    /** Drop only runs of short lines long enough to be a menu; a lone quote is kept. */
    private fun dropRuns(lines: List<String>): List<String> {
        val out = ArrayList<String>(lines.size)
        var i = 0
        while (i < lines.size) {
            if (isProse(lines[i])) {
                out.add(lines[i])
                i++
                continue
            }
            var j = i
            while (j < lines.size && !isProse(lines[j])) j++
            if (j - i < MENU_RUN) {
                for (k in i until j) out.add(lines[k])
            }
            i = j
        }
        return out
    }

    private fun finish(lines: List<String>, started: Int, limit: Int, original: Int): Cleaned {
        val text = lines.joinToString("\n").trim()
        val truncated = text.length > limit
        val bounded = if (truncated) cutAtBoundary(text, limit) else text
        return Cleaned(
            text = bounded,
            keptLines = lines.size,
            // Never negative.
            droppedLines = (started - lines.size).coerceAtLeast(0),
            truncated = truncated,
            originalChars = original,
        )
    }

    private fun isProse(line: String): Boolean =
        line.length >= PROSE_CHARS ||
            (line.length >= SENTENCE_CHARS && line.trimEnd().lastOrNull() in SENTENCE_END)

    private fun cutAtBoundary(text: String, limit: Int): String {
        val window = text.substring(0, limit)
        val end = window.lastIndexOfAny(charArrayOf('.', '!', '?'))
        return if (end > limit / 2) window.substring(0, end + 1) else window
    }
}
