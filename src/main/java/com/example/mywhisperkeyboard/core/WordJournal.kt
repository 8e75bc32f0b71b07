package com.example.mywhisperkeyboard.core

/**
 * A journal of the words you actually use. It answers three questions:
 *
 *  - **recent** — what you use regularly (the jargon, the names, the habits);
 *  - **dropped** — what used to be part of your vocabulary but you haven't said
 *    in a while;
 *  - **arrived** — what is new in your life, the things you're saying again and
 *    again that no generic dictionary knows yet.
 *
 * It also keeps a daily growth log (tokens heard vs. distinct words) and counts
 * of word pairs. This is a counting layer only, and everything is framework-free
 * so the whole thing is plain-JVM testable.
 */
object WordJournal {

    /**
     * One word you've used.
     *
     * @property word the normalised spelling (lowercase, punctuation trimmed).
     * @property count how many times it has been heard, across every session.
     * @property firstSeen epoch millis it was first recorded — when it "arrived".
     * @property lastSeen epoch millis it was most recently recorded — what ages it out.
     */
    data class Entry(val word: String, val count: Int, val firstSeen: Long, val lastSeen: Long)

    /**
     * One day of vocabulary growth.
     *
     * @property date the day this row stands for; rows are ordered by it.
     * @property tokens total tokens heard so far.
     * @property distinct distinct words heard so far.
     */
    data class Growth(val date: String, val tokens: Long, val distinct: Int)

    /**
     * Normalise a heard token to the spelling the journal keys on, or `null` if it
     * is not worth learning. Kept deliberately crude and pure:
     *  - lowercase, and trim surrounding punctuation (commas, periods, quotes, …)
     *    so "Claude." and "claude" are the same word;
     *  - drop anything containing a digit, and anything with no letter at all.
     */
    fun normalise(raw: String): String? {
        val t = raw.trim().lowercase().trim(*".,;:!?\"'()[]{}–—-_".toCharArray())
        if (t.isEmpty()) return null
        if (t.any { it.isDigit() }) return null
        if (t.none { it.isLetter() }) return null
        return t
    }

    /** Fold one more sighting of [word] into [existing] (or start it), at [now]. */
    fun bump(existing: Entry?, word: String, now: Long): Entry =
        if (existing == null) Entry(word, count = 1, firstSeen = now, lastSeen = now)
        else existing.copy(count = existing.count + 1, lastSeen = now)

    // --- persistence: pure strings the store puts in prefs (round-tripped here) -

    private const val FIELD = '\u001F' // unit separator — never typed by a human

    /** Number of fields in one [Entry] row. */
    private const val FIELDS = 4

    /**
     * The journal as delimited rows `word<US>count<US>firstSeen<US>lastSeen`,
     * newline-separated — a prefs-friendly shape kept pure so it round-trips in tests.
     */
    fun format(entries: Collection<Entry>): String =
        entries.joinToString("\n") { "${it.word}$FIELD${it.count}$FIELD${it.firstSeen}$FIELD${it.lastSeen}" }

    /** Parses [format]'s output back to a map. Malformed rows are skipped, never thrown. */
    fun parse(raw: String?): Map<String, Entry> {
        if (raw.isNullOrBlank()) return emptyMap()
        val out = LinkedHashMap<String, Entry>()
        for (line in raw.split('\n')) {
            if (line.isBlank()) continue
            val parts = line.split(FIELD)
            if (parts.size != FIELDS) continue
            val e = runCatching {
                Entry(
                    word = parts[0],
                    count = parts[1].toInt(),
                    firstSeen = parts[2].toLong(),
                    lastSeen = parts[3].toLong(),
                )
            }.getOrNull() ?: continue
            if (e.word.isNotEmpty()) out[e.word] = e
        }
        return out
    }

    /** The growth log as rows `date<US>tokens<US>distinct`, newline-separated. */
    fun formatGrowth(rows: List<Growth>): String =
        rows.joinToString("\n") { "${it.date}$FIELD${it.tokens}$FIELD${it.distinct}" }

    /** Parses [formatGrowth]'s output back to rows. Malformed rows are skipped. */
    fun parseGrowth(raw: String?): List<Growth> {
        if (raw.isNullOrBlank()) return emptyList()
        return raw.split('\n').mapNotNull { line ->
            val parts = line.trim().split(FIELD)
            if (parts.size == 3) {
                runCatching {
                    Growth(parts[0], parts[1].toLong(), parts[2].toInt())
                }.getOrNull()
            } else {
                null
            }
        }
    }

    /**
     * Replaces any row for [today]'s date with [today], keeping the log sorted by
     * date. A row with no tokens leaves [rows] untouched.
     */
    fun addGrowth(rows: List<Growth>, today: Growth): List<Growth> {
        if (today.tokens <= 0L) return rows
        return (rows.filter { it.date != today.date } + today).sortedBy { it.date }
    }

    /** The growth log as (tokens, distinct) points, in date order. */
    fun growthPoints(rows: List<Growth>): List<Pair<Long, Int>> =
        rows.sortedBy { it.date }.map { it.tokens to it.distinct }

    /** Pair counts as rows `key<US>count`, newline-separated. */
    fun formatPairs(pairs: Map<String, Int>): String =
        pairs.entries.joinToString("\n") { (key, value) -> "$key$FIELD$value" }

    /** Parses [formatPairs]'s output back to a map. Malformed rows are skipped. */
    fun parsePairs(raw: String?): Map<String, Int> {
        if (raw.isNullOrBlank()) return emptyMap()
        val out = LinkedHashMap<String, Int>()
        for (line in raw.split('\n')) {
            val parts = line.split(FIELD)
            if (parts.size != 2) continue
            val n = parts[1].toIntOrNull() ?: continue
            if (parts[0].isNotBlank()) out[parts[0]] = n
        }
        return out
    }

    /** The map key for the pair [first] followed by [second]. */
    fun pairKey(first: String, second: String): String = "$first $second"

    /** Splits a [pairKey] back into its two words, or `null` if it isn't one. */
    fun splitPair(key: String): Pair<String, String>? {
        val at = key.indexOf(' ')
        if (at <= 0 || at == key.length - 1) return null
        return key.substring(0, at) to key.substring(at + 1)
    }

    // --- the digest: what it knows about you, computed from the counts ---------

    /** Total tokens heard across the whole journal. */
    fun totalTokens(entries: Collection<Entry>): Long = entries.sumOf { it.count.toLong() }

    /**
     * What you use regularly: the words seen within the last [withinDays],
     * most-heard first.
     */
    fun recent(entries: Collection<Entry>, now: Long, withinDays: Int): List<Entry> {
        val cutoff = now - withinDays * 86_400_000L
        return entries.filter { it.lastSeen >= cutoff }
            .sortedByDescending { it.count }
    }

    /** Words you heard plenty but have not said within the last [withinDays]. */
    fun dropped(entries: Collection<Entry>, now: Long, withinDays: Int): List<Entry> {
        val cutoff = now - withinDays * 86_400_000L
        return entries.filter { it.lastSeen < cutoff && it.count >= MIN_USES_FOR_DROPPED }
            .sortedByDescending { it.count }
    }

    /** New in your life: recorded for the first time within the last [withinDays]. */
    fun arrived(entries: Collection<Entry>, now: Long, withinDays: Int): List<Entry> {
        val cutoff = now - withinDays * 86_400_000L
        return entries.filter { it.firstSeen >= cutoff }
            .sortedByDescending { it.count }
    }

    /** A word must have been heard this many times before we call it "dropped". */
    const val MIN_USES_FOR_DROPPED = 5
}
