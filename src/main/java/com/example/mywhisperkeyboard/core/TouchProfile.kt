package com.example.mywhisperkeyboard.core

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Where taps actually land, per layout and key: the dx/dy of each tap measured
 * from the middle of the key, kept as a running mean and variance. An offset is
 * only reported once enough taps show it is more than noise.
 *
 * Serialised with [write] and restored with [Companion.read].
 */
class TouchProfile {
    private val keys = HashMap<String, Key>()

    /** Welford's method: one pass, no sample history kept. */
    class Key(
        var n: Int = 0,
        var meanX: Double = 0.0,
        var meanY: Double = 0.0,
        var m2X: Double = 0.0,
        var m2Y: Double = 0.0,
    ) {
        fun add(dx: Double, dy: Double) {
            n++
            val dx1 = dx - meanX; meanX += dx1 / n; m2X += dx1 * (dx - meanX)
            val dy1 = dy - meanY; meanY += dy1 / n; m2Y += dy1 * (dy - meanY)
        }

        fun sdX(): Double = if (n < 2) 0.0 else sqrt(m2X / (n - 1))
        fun sdY(): Double = if (n < 2) 0.0 else sqrt(m2Y / (n - 1))
    }

    /** One tap, [dx]/[dy] measured from the middle of [key] as drawn for the active [layout]. */
    fun observe(layout: String, key: Char, dx: Float, dy: Float) {
        if (key !in 'a'..'z' || layout.isEmpty() || layout.contains(' ')) return
        // Non-finite or implausibly distant taps are not counted.
        if (!dx.isFinite() || !dy.isFinite() || abs(dx) > MAX_PLAUSIBLE || abs(dy) > MAX_PLAUSIBLE) return
        val id = id(layout, key)
        keys.getOrPut(id) { Key() }.add(dx.toDouble(), dy.toDouble())
        decided.remove(id)
    }

    /** The settled offset of [key], in the same units as [Key] means. Null while too few taps or no significant lean. */
    fun offset(layout: String, key: Char): FloatArray? {
        val id = id(layout, key)
        if (id in decided) return decided[id]
        val k = keys[id]?.takeIf { it.n >= MIN_TAPS }
        val offset = k?.let {
            val dx = settled(it.meanX, it.sdX(), it.n)
            val dy = settled(it.meanY, it.sdY(), it.n)
            if (dx != 0f || dy != 0f) floatArrayOf(dx, dy) else null
        }
        decided[id] = offset
        return offset
    }

    private val decided = HashMap<String, FloatArray?>()

    /** How scattered a key's taps are, once it has enough of them. */
    fun spread(layout: String, key: Char): FloatArray? {
        val k = keys[id(layout, key)]?.takeIf { it.n >= MIN_TAPS } ?: return null
        return floatArrayOf(k.sdX().toFloat(), k.sdY().toFloat())
    }

    fun stats(layout: String, key: Char): Key? = keys[id(layout, key)]

    /** Every layout with recorded taps, sorted. */
    fun layouts(): List<String> = keys.keys.map { it.substringBefore(':') }.distinct().sorted()

    fun taps(layout: String? = null): Int =
        keys.entries.sumOf { (id, k) -> if (layout == null || id.startsWith("$layout:")) k.n else 0 }

    fun keysMeasured(layout: String? = null): Int =
        keys.count { (id, k) -> k.n > 0 && (layout == null || id.startsWith("$layout:")) }

    /** Every key of [layout] that has a settled offset, paired with that offset. */
    fun moved(layout: String): List<Pair<Char, FloatArray>> =
        ('a'..'z').mapNotNull { k -> offset(layout, k)?.let { k to it } }

    /** The whole layout's lean in one number each way: the tap-weighted average of its key means. */
    fun lean(layout: String): Lean? {
        var n = 0; var sx = 0.0; var sy = 0.0; var keys = 0
        this@TouchProfile.keys.forEach { (id, k) ->
            if (id.startsWith("$layout:") && k.n != 0) { n += k.n; sx += k.meanX * k.n; sy += k.meanY * k.n; keys++ }
        }
        if (n < MIN_TAPS) return null
        return Lean(layout, n, keys, sx / n, sy / n)
    }

    class Lean(val layout: String, val taps: Int, val keys: Int, val meanX: Double, val meanY: Double)

    /** One line per measured key: layout, key, taps, mean dx, mean dy, m2x, m2y — enough to resume the running statistics. */
    fun write(): String = buildString {
        append(HEADER).append('\n')
        keys.keys.sorted().forEach { id ->
            val k = keys.getValue(id)
            if (k.n == 0) return@forEach
            val (layout, key) = id.split(':', limit = 2)
            append(layout).append(' ').append(key).append(' ')
                .append(k.n).append(' ').append(k.meanX).append(' ').append(k.meanY)
                .append(' ').append(k.m2X).append(' ').append(k.m2Y).append('\n')
        }
    }

    private fun id(layout: String, key: Char) = "$layout:$key"

    companion object {
        const val HEADER = "touchprofile 1"

        /** Taps a key needs before its offset or spread is reported. */
        const val MIN_TAPS = 30

        /** Past two standard errors the mean counts as a real lean; offsets are capped at [MAX_OFFSET]. */
        const val CONFIDENCE = 2.0
        const val MAX_OFFSET = 0.45f

        /** A tap farther than this from the key centre was never a tap on the key; don't let it bias the mean. */
        const val MAX_PLAUSIBLE = 1.25f

        const val CORE = 0.6f

        private fun settled(mean: Double, sd: Double, n: Int): Float {
            val standardError = sd / sqrt(n.toDouble())
            if (abs(mean) <= CONFIDENCE * standardError) return 0f
            return mean.coerceIn(-MAX_OFFSET.toDouble(), MAX_OFFSET.toDouble()).toFloat()
        }

        fun read(text: String?): TouchProfile {
            val profile = TouchProfile()
            if (text == null) return profile
            val lines = text.lineSequence().iterator()
            if (!lines.hasNext() || lines.next().trim() != HEADER) return profile
            while (lines.hasNext()) {
                val parts = lines.next().trim().split(' ')
                if (parts.size != 7) continue
                val key = parts[1].singleOrNull()?.takeIf { it in 'a'..'z' } ?: continue
                val n = parts[2].toIntOrNull() ?: continue
                val values = parts.subList(3, 7).map { it.toDoubleOrNull() }
                if (n <= 0 || values.any { it == null }) continue
                profile.keys[profile.id(parts[0], key)] =
                    Key(n, values[0]!!, values[1]!!, values[2]!!, values[3]!!)
            }
            return profile
        }
    }
}
