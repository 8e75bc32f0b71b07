package com.example.mywhisperkeyboard.core

import kotlin.math.ln
import kotlin.math.sqrt

/**
 * Collocation statistics from counts — no raw text, no ML.
 *
 * **log-likelihood** (G²) is the primary score, following Dunning's argument that collocation
 * counts are not normally distributed, which log-likelihood handles where an ordinary z-score
 * misfires on rare pairs. [tScore] is kept for comparison.
 */
object Pairs {

    /**
     * Dunning's log-likelihood for a pair occurring [together] times, where the first member
     * occurs [first] times, the second [second], in a window set of [total] (bigram windows).
     * 2·Σ oᵢ·ln(oᵢ/eᵢ) over the 2x2 contingency table.
     *
     * Returns null for counts the table cannot represent, or when the pair co-occurs less often
     * than independence predicts — the caller treats that as weak support.
     */
    fun logLikelihood(together: Int, first: Int, second: Int, total: Long): Double? {
        if (together <= 0 || first <= 0 || second <= 0 || total <= 0) return null
        if (together > first || together > second || first > total || second > total) return null
        val a = together.toDouble()
        val b = (first - together).toDouble()
        val c = (second - together).toDouble()
        val d = (total - first - second + together).toDouble()
        if (d < 0.0) return null
        val n = a + b + c + d
        if (n <= 0.0) return null
        val e1 = (a + b) * (a + c) / n
        val e2 = (a + b) * (b + d) / n
        val e3 = (c + d) * (a + c) / n
        val e4 = (c + d) * (b + d) / n
        // Cells with a zero count contribute zero; observed > expected means the pair
        // co-occurs *more* than independence predicts, which is the direction we report.
        val g2 = 2.0 * (xlogxOverY(a, e1) + xlogxOverY(b, e2) + xlogxOverY(c, e3) + xlogxOverY(d, e4))
        return if (a < e1) null else g2
    }

    private fun xlogxOverY(observed: Double, expected: Double): Double =
        if (observed <= 0.0 || expected <= 0.0) 0.0 else observed * ln(observed / expected)

    /** Church & Hanks t-score, for comparison. Higher = more associated. */
    fun tScore(together: Int, first: Int, second: Int, total: Long): Double? {
        if (together <= 0 || first <= 0 || second <= 0 || total <= 0) return null
        val expected = first.toDouble() * second / total
        return (together - expected) / sqrt(together.toDouble())
    }
}
