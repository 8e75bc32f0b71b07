package com.example.mywhisperkeyboard.core

/**
 * Did the user fix the transcript before sending? Measured as a word-level edit
 * distance between what was dictated and what the field later holds.
 */
object TranscriptEdit {

    /** Extra words of the later text compared beyond the transcript's own length. */
    private const val ALLOWANCE = 3

    /** What a committed dictation became: its word count and how many words changed. */
    data class Verdict(val words: Int, val changed: Int) {
        val edited: Boolean get() = changed > 0
    }

    /**
     * Began as [transcribed]; the field now holds [after] and what follows. Null
     * means there is nothing to compare, or it no longer resembles the transcript
     * closely enough (more than half its words changed).
     */
    fun compare(transcribed: String, after: String): Verdict? {
        val words = words(transcribed)
        if (words.isEmpty()) return null
        // The transcript still present verbatim counts as unedited.
        if (after.contains(transcribed.trim(), ignoreCase = true)) return Verdict(words.size, 0)
        // Only the start of the later text, plus a few words of play, is compared.
        val observed = words(after)
        if (observed.isEmpty()) return null
        val near = observed.take(words.size + ALLOWANCE)
        val changed = wordDistance(words, near)
        if (changed > words.size / 2) return null
        return Verdict(words.size, changed)
    }

    /** Words that differ between what appeared and what survived, by edit distance. */
    fun differ(first: String, second: String): Int = wordDistance(words(first), words(second))

    fun wordCount(text: String): Int = words(text).size

    private fun wordDistance(from: List<String>, to: List<String>): Int {
        if (from.isEmpty()) return to.size
        if (to.isEmpty()) return from.size
        var prev = IntArray(to.size + 1) { it }
        var cur = IntArray(to.size + 1)
        for (i in from.indices) {
            cur[0] = i + 1
            for (j in to.indices) {
                val substitute = prev[j] + if (from[i] == to[j]) 0 else 1
                cur[j + 1] = minOf(cur[j] + 1, prev[j + 1] + 1, substitute)
            }
            prev = cur.also { cur = prev }
        }
        return prev[to.size]
    }

    // Lowercased words with surrounding punctuation trimmed off; apostrophes are kept.
    private fun words(text: String): List<String> = text.lowercase()
        .split(Regex("\\s+"))
        .map { it.trim { c -> !c.isLetterOrDigit() && c != '\'' } }
        .filter { it.isNotEmpty() }
}
