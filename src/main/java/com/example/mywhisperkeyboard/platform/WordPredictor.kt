package com.example.mywhisperkeyboard.platform

import android.content.Context
import com.example.mywhisperkeyboard.R
import com.example.mywhisperkeyboard.core.Contractions
import com.example.mywhisperkeyboard.core.WordJournal
import kotlin.math.ln

/**
 * The dictionary and the language model behind glide typing.
 *
 * res/raw/dictionary lists words most frequent first, each with its count; res/raw/bigrams
 * lists word pairs with their counts. The model is the word's share of the dictionary's
 * counts, and after a previous word, that word's pair counts smoothed toward the word alone.
 */
class WordPredictor(context: Context) {

    /** What completing a word told the predictor about it. */
    data class Completion(val firstSighting: Boolean, val wasUnknown: Boolean)

    /** Words in rank order, with their counts. */
    private val words = ArrayList<String>()
    private val counts = ArrayList<Long>()
    private val rank = HashMap<String, Int>()
    private val byFirstLetter = HashMap<Char, MutableList<Int>>()
    private var total = 0L

    /** Pair counts by [WordJournal.pairKey], and each first word's summed pair counts. */
    private val pairs = HashMap<String, Long>()
    private val pairTotals = HashMap<String, Long>()

    private val rankLine: Pair<Float, Float>? by lazy { fitRankLine() }

    init {
        read(context, R.raw.dictionary) { f ->
            val word = f[0].lowercase()
            val count = f.getOrNull(1)?.toLongOrNull()
            if (f.size == 2 && count != null && count > 0 && word !in rank) {
                rank[word] = words.size
                byFirstLetter.getOrPut(word[0]) { ArrayList() }.add(words.size)
                words.add(word)
                counts.add(count)
                total += count
            }
        }
        read(context, R.raw.bigrams) { f ->
            val count = f.getOrNull(2)?.toLongOrNull()
            if (f.size == 3 && count != null && count > 0) {
                val first = f[0].lowercase()
                pairs[WordJournal.pairKey(first, f[1].lowercase())] = count
                pairTotals[first] = (pairTotals[first] ?: 0L) + count
            }
        }
    }

    private fun read(context: Context, id: Int, line: (List<String>) -> Unit) {
        context.resources.openRawResource(id).bufferedReader().useLines { lines ->
            lines.map { it.trim() }.filter { it.isNotEmpty() }.forEach { line(it.split(FIELDS)) }
        }
    }

    /**
     * Hands [action] every dictionary word starting with one of [firstLetters], letter by letter
     * and in rank order within each letter, with a frequency that carries its rank ([DICTIONARY_BASE] + rank).
     */
    fun forEachWordStarting(firstLetters: Collection<Char>, action: (String, Int) -> Unit) {
        for (letter in firstLetters) {
            for (i in byFirstLetter[letter.lowercaseChar()].orEmpty()) action(words[i], DICTIONARY_BASE + i)
        }
    }

    /** The word's rank in the dictionary, 0 the most frequent, or -1 when it is not there. */
    fun dictionaryRank(word: String): Int = rank[word.lowercase()] ?: -1

    /**
     * The natural-log probability of [word] after [previous]; without a previous word or
     * pairs for it, of the word alone. Null for a word the dictionary does not know.
     */
    fun glideLanguage(word: String, previous: String?): Float? {
        val w = word.lowercase()
        val count = rank[w]?.let { counts[it] } ?: return null
        val alone = count.toDouble() / total
        val prev = previous?.lowercase()
        val seen = prev?.let { pairTotals[it] } ?: return ln(alone).toFloat()
        val together = pairs[WordJournal.pairKey(prev, w)] ?: 0L
        return ln((together + SMOOTHING * alone) / (seen + SMOOTHING)).toFloat()
    }

    /**
     * The least-squares line (intercept, slope) of [glideLanguage] of each word alone against
     * ln(rank + 1), over the dictionary; null without a model.
     */
    fun languageRankLine(): Pair<Float, Float>? = rankLine

    private fun fitRankLine(): Pair<Float, Float>? {
        if (words.size < 2) return null
        var sx = 0.0; var sy = 0.0; var sxx = 0.0; var sxy = 0.0
        for (i in words.indices) {
            val x = ln(i + 1.0)
            val y = glideLanguage(words[i], null)!!.toDouble()
            sx += x; sy += y; sxx += x * x; sxy += x * y
        }
        val n = words.size.toDouble()
        val slope = (n * sxy - sx * sy) / (n * sxx - sx * sx)
        return ((sy - slope * sx) / n).toFloat() to slope.toFloat()
    }

    companion object {
        /** The frequency floor that the dictionary's ranks sit on. */
        const val DICTIONARY_BASE = 2000

        /** Separates the fields of a data line. */
        private val FIELDS = Regex("\\s+")

        /** How many pair counts the word alone weighs as, when a previous word is known. */
        private const val SMOOTHING = 1000.0

        /** The written forms of every contraction [Contractions] knows. */
        val CONTRACTIONS: List<String> = Contractions.typedForms.mapNotNull { Contractions.of(it) }
    }
}
