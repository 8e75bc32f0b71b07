package com.example.mywhisperkeyboard.core

/**
 * The daily activity history: parsing, formatting, merging and the
 * day-over-day difference of the counters, in one place.
 */
object DailyRollup {

    /**
     * One day of activity. [dictWaitMs] is null when it was not recorded.
     */
    data class Day(
        val date: String,
        val chars: Long,
        val words: Long,
        val backspaces: Long,
        val activeMs: Long,
        val dictWords: Long,
        val dictMs: Long,
        val fixed: Long,
        /** Time spent waiting for the dictation result. */
        val dictWaitMs: Long? = null,
    ) {
        val isEmpty get() = chars == 0L && dictWords == 0L

        val wordsPerMinute: Double
            get() {
                val minutes = activeMs / 60_000.0
                return if (minutes <= 0) 0.0 else (chars / 5.0 / minutes)
            }
    }

    /** How many days [add] keeps by default. */
    const val KEEP_DAYS = 90

    /**
     * Older rows have eight fields; newer ones add the dictation wait as a
     * ninth. Both are accepted; any other row is dropped rather than
     * half-read.
     */
    private const val FIELDS = 8
    private const val FIELDS_WITH_WAIT = 9

    fun parse(raw: String?): List<Day> {
        if (raw.isNullOrBlank()) return emptyList()
        return raw.split('\n').mapNotNull { line ->
            val f = line.trim().split('|')
            if (f.size != FIELDS && f.size != FIELDS_WITH_WAIT) return@mapNotNull null
            // A row that does not parse is skipped rather than failing the read.
            runCatching {
                Day(
                    date = f[0], chars = f[1].toLong(), words = f[2].toLong(),
                    backspaces = f[3].toLong(), activeMs = f[4].toLong(),
                    dictWords = f[5].toLong(), dictMs = f[6].toLong(), fixed = f[7].toLong(),
                    // A negative wait means it was not recorded.
                    dictWaitMs = if (f.size == FIELDS_WITH_WAIT) f[8].toLong().takeIf { it >= 0 } else null,
                )
            }.getOrNull()
        }
    }

    fun format(days: List<Day>): String = days.joinToString("\n") {
        with(it) { "$date|$chars|$words|$backspaces|$activeMs|$dictWords|$dictMs|$fixed|${dictWaitMs ?: -1L}" }
    }

    /**
     * [existing] with [day] added or replaced by date, sorted by date and
     * keeping the last [keep]. A day with nothing in it is not added.
     */
    fun add(existing: List<Day>, day: Day, keep: Int = KEEP_DAYS): List<Day> {
        if (day.isEmpty) return existing
        return (existing.filter { it.date != day.date } + day)
            .sortedBy { it.date }
            .takeLast(keep)
    }

    /**
     * One row per date in [dates], in that order, zero-filled for dates
     * with no recorded day.
     */
    fun series(days: List<Day>, dates: List<String>): List<Day> {
        val byDate = days.associateBy { it.date }
        return dates.map { date -> byDate[date] ?: Day(date, 0, 0, 0, 0, 0, 0, 0) }
    }

    /**
     * Today's counters minus where they stood when the day began - or [now]
     * whole, when any of them went down, because that is what a reset looks
     * like. Both arrays must hold seven or eight counters; otherwise, and
     * when the result is empty, this is null.
     */
    fun difference(date: String, before: LongArray, now: LongArray): Day? {
        if (before.size !in 7..8 || now.size !in 7..8) return null
        val count = minOf(before.size, now.size)
        val reset = (0 until count).any { now[it] < before[it] }
        fun at(i: Int) = if (i >= count) 0L else
            if (reset) now[i] else (now[i] - before[i]).coerceAtLeast(0L)
        val day = Day(
            date, at(0), at(1), at(2), at(3), at(4), at(5), at(6),
            dictWaitMs = if (count >= 8) at(7) else null,
        )
        return day.takeIf { it.isEmpty.not() }
    }
}
