package com.example.mywhisperkeyboard.platform

import com.example.mywhisperkeyboard.core.Glide
import com.example.mywhisperkeyboard.core.GlideTemplates
import kotlin.math.hypot
import kotlin.math.ln

/**
 * Reads a drawn glide as a word.
 *
 * The path is resampled and compared against each candidate word's ideal path
 * over its keys ([GlideTemplates.fill], [Glide.fitWithin]). A candidate has to start
 * on a key near the swipe's first point and end on a key near its last.
 *
 * Costs:
 * - A prior from frequency rank, or from the language model when a rank line is
 *   available ([prior]).
 * - The shape fit; words fitting worse than [OFFER_FIT] are not offered.
 * - Holds matched to doubled letters earn [REPEAT_BONUS] (mid-swipe) or [EDGE_BONUS]
 *   (at an end); unmatched mid-swipe holds and, once a mid-swipe hold was made,
 *   unexplained doubled letters cost [REPEAT_PENALTY] ([repeatAdjust]).
 * - Words missing their apostrophe are scored as the contraction they spell ([expand]).
 */
class GlideDecoder(private val predictor: WordPredictor) {
    /** `score` is the ranking value, lower is better; `fit` is the shape term alone. */
    data class Candidate(val word: String, val score: Float, val fit: Float)

    fun decode(
        path: List<Glide.Point>,
        keys: Map<Char, Pair<Float, Float>>,
        keyWidth: Float,
        limit: Int = LIMIT,
        pauses: List<Glide.Pause> = emptyList(),
        previous: String? = null,
    ): List<Candidate> {
        /**
         * Fewer than two points have no length to measure.
         */
        if (path.size < 2) return emptyList()
        val resampled = Glide.resample(path)
        val travel = Glide.length(resampled)

        // Barely-moved fingers are taps (or indecision) — not a word
        if (travel <= MIN_TRAVEL * keyWidth) return emptyList()
        val startKeys = keysNear(path.first(), keys, keyWidth * ENDPOINT_REACH)
        val endKeys = keysNear(path.last(), keys, keyWidth * ENDPOINT_REACH)
        /**
         * keysNear falls back to the nearest key, so this only rejects a layout with no keys at
         * all.
         */
        if (startKeys.isEmpty() || endKeys.isEmpty()) return emptyList()
        // Half a key: the radius the fit measures with.
        val unit = keyWidth / 2.0f
        val words = ArrayList<Candidate>(64)
        // Each pause as the key nearest to it and where in the swipe it fell.
        val holds = pauses.mapNotNull { pause -> nearestKey(pause.at, keys)?.let { it to pause.place } }
        val line = predictor.languageRankLine()
        // Hold adjustments are in frequency-weight units; bring them onto the rank line's scale.
        val pauseScale = if (line != null) -line.second * LANGUAGE_WEIGHT / FREQUENCY_WEIGHT else 1.0f
        var targetX = FloatArray(32)
        var targetY = FloatArray(32)
        var cumulative = FloatArray(32)
        val scratch = FloatArray(resampled.size * 2)
        // Only words starting on a key near the first point are enumerated.
        predictor.forEachWordStarting(startKeys) { raw, freq ->
            if (raw.length < 2 || raw.last() !in endKeys) return@forEachWordStarting
            // Two-letter words are only offered when common.
            if (raw.length <= 2 &&
                rankOf(freq) >= SHORT_WORD_MAX_RANK
            ) return@forEachWordStarting
            // The buffers are shared across all words and grow only when a longer word arrives.
            if (raw.length > targetX.size) {
                targetX = FloatArray(raw.length); targetY = FloatArray(raw.length)
                cumulative = FloatArray(raw.length)
            }
            val ideal = GlideTemplates.fill(raw, keys, targetX, targetY)
            // A negative ideal length, or a travel the ideal path cannot plausibly match, drops
            // the word before the costly fit.
            if (ideal < 0f || !Glide.lengthPlausible(travel, ideal)) return@forEachWordStarting
            val penalty = Glide.fitWithin(
                resampled, targetX, targetY, raw.length, ideal, unit, OFFER_FIT, scratch, cumulative,
            )
            // Only words within OFFER_FIT are kept, so the worst fit is 2.5.
            if (penalty <= OFFER_FIT) {
                val total = prior(raw, freq, previous, line) + penalty + repeatAdjust(raw, holds) * pauseScale
                words.add(Candidate(raw, total, penalty))
            }
        }
        /**
         * Ties keep the order in which words were enumerated.
         */
        words.sortBy { it.score }
        return words.take(limit)
    }

    /**
     * Ranking adjustment for [word] from the holds along the swipe ([holds]: the key
     * under each pause and where in the swipe it fell):
     *
     * - each doubled letter takes the first unused hold on its key that is either
     *   mid-swipe ([Glide.Place.MIDDLE]) or at the same place as the doubling:
     *   [REPEAT_BONUS] off for a mid-swipe hold, [EDGE_BONUS] off for one at an end;
     * - every mid-swipe hold left unmatched costs [REPEAT_PENALTY];
     * - if any hold was mid-swipe, every doubled letter without a hold costs
     *   [REPEAT_PENALTY] as well.
     *
     * Without holds nothing changes.
     */
    internal fun repeatAdjust(word: String, holds: List<Pair<Char, Glide.Place>>): Float {
        if (holds.isEmpty()) return 0f
        // Each doubled letter with where it sits in the word.
        val patterns = ArrayList<Pair<Char, Glide.Place>>(2)
        for (i in 0 until word.length - 1) {
            if (word[i] == word[i + 1]) {
                val place = when {
                    i == 0 -> Glide.Place.START
                    // Checking START first means a two-letter doubled word such as "oo" counts as
                    // START, never END.
                    i + 1 == word.length - 1 -> Glide.Place.END
                    else -> Glide.Place.MIDDLE
                }
                patterns.add(word[i] to place)
            }
        }
        // Holds not yet matched to a doubled letter.
        val left = holds.toMutableList()
        var bonus = 0f
        var matched = 0
        for ((c, place) in patterns) {
            // Doubled letters claim holds greedily from left to right. A mid-swipe hold fits any
            // doubling, but an end hold only fits a doubling at that same end.
            val i = left.indexOfFirst { (hc, hp) ->
                hc == c && (hp == Glide.Place.MIDDLE || hp == place)
            }
            if (i >= 0) {
                val confirmer = left.removeAt(i)
                matched++
                bonus -= if (confirmer.second == Glide.Place.MIDDLE) REPEAT_BONUS else EDGE_BONUS
            }
        }
        val middles = left.count { it.second == Glide.Place.MIDDLE }
        val deliberate = holds.any { it.second == Glide.Place.MIDDLE }
        // Only a mid-swipe hold indicts a doubling that it did not explain.
        val unexplained = if (deliberate) patterns.size - matched else 0
        // Leftover holds at an end cost nothing; only leftover mid-swipe holds do.
        return bonus + REPEAT_PENALTY * (middles + unexplained)
    }

    /** Key nearest the point, however far away it is. */
    private fun nearestKey(at: Glide.Point, keys: Map<Char, Pair<Float, Float>>): Char? {
        var best: Char? = null
        var closest = Float.MAX_VALUE
        for ((c, k) in keys) {
            // Ties keep the first key found, because the comparison is strict.
            val d = hypot(at.x - k.first, at.y - k.second)
            if (d < closest) {
                closest = d
                best = c
            }
        }
        return best
    }

    /**
     * The word's cost before the path is measured.
     *
     * [line] is the language rank line ([WordPredictor.languageRankLine]). When present,
     * contractions are costed by their rank on it, other words by the language model's
     * verdict, else by their dictionary rank less [UNRANKED_OFFSET], else by their rank;
     * all weighted by [LANGUAGE_WEIGHT].
     * Without it, the cost is [commonness].
     */
    internal fun prior(word: String, freq: Int, previous: String?, line: Pair<Float, Float>?): Float {
        if (line == null) return commonness(freq)
        val expanded = expand(word)
        if (expanded != word) {
            val ranked = line.first + line.second * ln(rankOf(freq) + 1.0).toFloat() +
                contractionShift(word, previous)
            return -LANGUAGE_WEIGHT * ranked
        }
        // A higher value from the language model means a more likely word, because it is negated
        // below.
        val verdict = predictor.glideLanguage(word, previous) ?: run {
            val rank = predictor.dictionaryRank(word)
            // Subtracting 1.0 here costs 0.08 more than the plain line value after weighting, so a
            // dictionary-ranked word ranks behind a model verdict of the same level.
            if (rank >= 0) line.first + line.second * ln(rank + 1.0).toFloat() - UNRANKED_OFFSET
            else line.first + line.second * ln(rankOf(freq) + 1.0).toFloat() +
                contractionShift(word, previous)
        }
        return -LANGUAGE_WEIGHT * verdict
    }

    /** How much the language model's verdict on the contraction's stem (an n't drops
     *  its n) changes with [previous] as context. Zero without context, without an
     *  apostrophe, or when the model gives no verdict. */
    private fun contractionShift(word: String, previous: String?): Float {
        if (previous == null) return 0f
        val written = expand(word)
        val apostrophe = written.indexOf('\'')
        // This excludes both a missing apostrophe (-1) and a leading one (0).
        if (apostrophe <= 0) return 0f
        val base = written.substring(0, apostrophe).let {
            // An n't ending loses the n of its stem, so "don't" asks about "do" and "isn't" about
            // "is".
            if (written.substring(apostrophe + 1) == "t" && it.endsWith("n")) it.dropLast(1) else it
        }
        val inContext = predictor.glideLanguage(base, previous) ?: return 0f
        val alone = predictor.glideLanguage(base, null) ?: return 0f
        // A positive result means the context favours the stem more than it does with no context.
        return inContext - alone
    }

    /** Cost of a frequency's rank when no rank line is available: [FREQUENCY_WEIGHT] per log-rank. */
    private fun commonness(freq: Int): Float = FREQUENCY_WEIGHT * ln(rankOf(freq) + 1.0).toFloat()

    /** Rank recovered from a frequency; dictionary ranks sit at or above [DICTIONARY_BASE]. */
    private fun rankOf(freq: Int): Int =
        if (freq >= DICTIONARY_BASE) freq - DICTIONARY_BASE else freq.coerceAtLeast(0)

    /** The contraction spelled by [word] without its apostrophe; words in [ALSO_ORDINARY] stay as they are. */
    fun expand(word: String): String {
        val expanded = APOSTROPHES[word] ?: return word
        // A form listed in ALSO_ORDINARY keeps its plain spelling even when a contraction spells
        // the same letters.
        return if (word in ALSO_ORDINARY) word else expanded
    }

    /** Keys near enough that a word starting or ending on them is plausible. */
    private fun keysNear(point: Glide.Point, keys: Map<Char, Pair<Float, Float>>, reach: Float): Set<Char> {
        val hit = HashSet<Char>(8)
        for ((c, k) in keys) {
            if (hypot(point.x - k.first, point.y - k.second) <= reach) hit.add(c)
        }
        // Always expose at least the nearest key, so a sparse path still names its endpoints.
        if (hit.isEmpty()) {
            keys.minByOrNull { (_, k) -> hypot(point.x - k.first, point.y - k.second) }?.let { hit.add(it.key) }
        }
        return hit
    }

    companion object {
        const val LIMIT = 8
        /** Letter forms that are words on their own, so [expand] leaves them alone. */
        private val ALSO_ORDINARY = setOf(
            "were", "well", "hell", "shell", "ill", "shed", "wed", "id", "its", "lets", "hes", "wes",
        )
        /** Bonus for a hold matching a doubled letter at the start or end of the word. */
        const val EDGE_BONUS = 0.08f
        /** Bonus for a mid-swipe hold matching a doubled letter. */
        const val REPEAT_BONUS = 0.2f
        /** Cost of an unmatched mid-swipe hold or an unexplained doubled letter. */
        const val REPEAT_PENALTY = 0.1f
        /** Weight of the language model's cost. */
        const val LANGUAGE_WEIGHT = 0.08f
        /** Weight of a log-rank when no rank line is available. */
        const val FREQUENCY_WEIGHT = 0.015f
        /** Worst shape fit still offered. */
        const val OFFER_FIT = 2.5f
        const val MAX_FIT = 0.7f
        /** Subtracted from a dictionary-ranked word's rank-line score. */
        const val UNRANKED_OFFSET = 1.0f
        /** Travels shorter than this many key widths are taps: not a word. */
        const val MIN_TRAVEL = 0.5f
        /** A key within this many key widths of the path's end counts as reachable. */
        const val ENDPOINT_REACH = 1.2f
        /** The dictionary's frequency floor; its ranks sit just above it. */
        private const val DICTIONARY_BASE = 2000
        /** Two-letter words must rank better than this. */
        const val SHORT_WORD_MAX_RANK = 500

        /** The contracted forms, indexed by their letters with the apostrophe removed (two letters or more). */
        private val APOSTROPHES: Map<String, String> by lazy {
            WordPredictor.CONTRACTIONS
                .filter { it.contains('\'') }
                .associateBy { it.replace("'", "") }
                .filter { it.key.length >= 2 }
        }
    }
}
