package com.example.mywhisperkeyboard.core

import kotlin.math.hypot

/**
 * A word's ideal glide: the path through the centres of its keys.
 */
object GlideTemplates {

    /**
     * Writes the centre of each letter's key in [word], in order, into [xs] and [ys], and
     * returns the length of the path through them, or -1 when a letter has no key.
     */
    fun fill(word: String, keys: Map<Char, Pair<Float, Float>>, xs: FloatArray, ys: FloatArray): Float {
        var length = 0f
        for ((i, c) in word.withIndex()) {
            val key = keys[c] ?: keys[c.lowercaseChar()] ?: return -1f
            xs[i] = key.first
            ys[i] = key.second
            if (i > 0) length += hypot(xs[i] - xs[i - 1], ys[i] - ys[i - 1])
        }
        return length
    }
}
