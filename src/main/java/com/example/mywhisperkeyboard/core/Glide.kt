package com.example.mywhisperkeyboard.core

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sqrt

/**
 * The pure core of the slide keyboard: path-to-word decoding.
 *
 * The user drags a finger across the letters; this decoder compares that gesture with each
 * word's ideal path. It has no Android dependency.
 *
 * The path is compared to each word's ideal path by **location** (did the finger go over
 * the right keys, in order?) and by **shape** (does the stroke bend the way the word does?).
 * The endpoints are checked again, apart.
 *
 * Where the stroke rests is found separately, see [pauses].
 */
object Glide {

    /** How many sample points a path is resampled to before two of them are compared. */
    const val SAMPLES = 32

    /** How much to trust each measure. */
    const val LOCATION_WEIGHT = 1.2f

    /** see [LOCATION_WEIGHT] */
    const val SHAPE_WEIGHT = 1.0f

    /** see [LOCATION_WEIGHT] */
    const val ENDPOINT_WEIGHT = 1.0f

    /** A point on the keyboard. */
    data class Point(val x: Float, val y: Float)

    /**
     * Drops samples closer than [THIN_GAP] key widths to the last one kept, always keeping
     * the first and the last sample.
     */
    fun thin(path: List<Point>, keyWidth: Float): List<Point> {
        if (path.size < 2 || keyWidth <= 0f) return path
        val gap = THIN_GAP * keyWidth
        val out = ArrayList<Point>(path.size)
        out.add(path.first())
        for (p in path.subList(1, path.size)) {
            val last = out.last()
            // The gap is measured from the last kept point, so slow drift is kept once it adds up.
            // With a key width of 100 the gap is 4.
            if (hypot(p.x - last.x, p.y - last.y) >= gap) out.add(p)
        }
        /**
         * The last sample is kept even if it is nearer than the gap to the one before it.
         */
        if (out.last() != path.last()) out.add(path.last())
        return out
    }

    /**
     * Resamples [path] to exactly [n] points spaced evenly along its length.
     *
     * A raw touch trace has whatever sampling the screen felt like; resampling makes two
     * paths comparable point-for-point.
     */
    fun resample(path: List<Point>, n: Int = SAMPLES): List<Point> {
        if (path.isEmpty()) return emptyList()
        if (path.size == 1 || n <= 1) return List(n) { path.first() }

        val total = length(path)
        if (total <= 0f) return List(n) { path.first() }

        // Cumulative distance to each vertex, so we can walk to any arc length.
        val cumulative = FloatArray(path.size)
        for (i in 1 until path.size) {
            cumulative[i] = cumulative[i - 1] +
                hypot(path[i].x - path[i - 1].x, path[i].y - path[i - 1].y)
        }

        val out = ArrayList<Point>(n)
        var i = 0
        for (k in 0 until n) {
            // k = 0 gives 0 and k = n - 1 gives total, so the first and last samples land exactly
            // on the path's ends.
            val target = total * k / (n - 1)
            // i stops at path.size - 2, so path[i + 1] always exists. Targets only increase, so i
            // never needs to move back, and the whole walk is linear.
            while (i < path.size - 2 && cumulative[i + 1] < target) i++
            val a = path[i]
            val b = path[i + 1]
            val segment = cumulative[i + 1] - cumulative[i]
            // The clamp absorbs float rounding at the last target. A zero-length segment yields
            // its start point instead of dividing by zero.
            val t = if (segment > 0f) ((target - cumulative[i]) / segment).coerceIn(0f, 1f) else 0f
            out += Point(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)
        }
        return out
    }

    /** Total arc length of a path. */
    fun length(path: List<Point>): Float {
        var sum = 0f
        for (i in 1 until path.size) {
            sum += hypot(path[i].x - path[i - 1].x, path[i].y - path[i - 1].y)
        }
        return sum
    }

    /**
     * Translates a path's centroid to the origin and scales it to unit size, so a small swipe
     * and a large one of the same shape are treated as the same shape. Location is measured
     * separately, in [locationDistance].
     */
    fun normalise(points: List<Point>): List<Point> {
        if (points.isEmpty()) return points
        val cx = points.sumOf { it.x.toDouble() }.toFloat() / points.size
        val cy = points.sumOf { it.y.toDouble() }.toFloat() / points.size
        var maxR = 0f
        // This uses the larger axis offset, not the Euclidean radius, so every coordinate ends up
        // in [-1, 1]. For example, (0,0) and (4,0) have centroid (2,0) and maxR 2, and become
        // (-1,0) and (1,0).
        for (p in points) maxR = max(maxR, max(abs(p.x - cx), abs(p.y - cy)))
        // All points coincide, so dividing by maxR would be zero over zero.
        if (maxR <= 0f) return points.map { Point(0f, 0f) }
        return points.map { Point((it.x - cx) / maxR, (it.y - cy) / maxR) }
    }

    /**
     * Root-mean-square point-to-point distance between two resampled paths, after normalising
     * both for shape. Lower is more alike.
     */
    fun shapeDistance(traced: List<Point>, template: List<Point>): Float {
        require(traced.size == template.size) { "resample both first" }
        if (traced.isEmpty()) return Float.MAX_VALUE
        val a = normalise(traced)
        val b = normalise(template)
        var sum = 0.0
        for (i in a.indices) {
            val dx = (a[i].x - b[i].x).toDouble()
            val dy = (a[i].y - b[i].y).toDouble()
            sum += dx * dx + dy * dy
        }
        return sqrt(sum / a.size).toFloat()
    }

    /**
     * Mean point-to-point distance between two resampled paths, in their own coordinates,
     * so *where* the swipe went across the keyboard still matters.
     *
     * [radius] is the distance the two paths are forgiven before they count as apart at all.
     */
    fun locationDistance(traced: List<Point>, template: List<Point>, radius: Float): Float {
        require(traced.size == template.size) { "resample both first" }
        if (traced.isEmpty()) return Float.MAX_VALUE
        var sum = 0.0
        for (i in traced.indices) {
            val d = hypot(traced[i].x - template[i].x, traced[i].y - template[i].y)
            // Points within radius count as zero. With radius 10, a gap of 25 adds 15.
            sum += max(0f, d - radius).toDouble()
        }
        return (sum / traced.size).toFloat()
    }

    /**
     * How far apart the two paths are overall — shape, location and both endpoints, in one
     * number where **lower is more alike**. The location and endpoint parts are measured in
     * units of [radius].
     */
    fun distance(traced: List<Point>, template: List<Point>, radius: Float): Float {
        // The floor keeps a zero radius from dividing by zero. Location and endpoints become
        // multiples of the radius, while shape is already unitless.
        val scale = max(radius, 0.0001f)
        return shapeDistance(traced, template) * SHAPE_WEIGHT +
            locationDistance(traced, template, radius) * LOCATION_WEIGHT / scale +
            endpointDistance(traced, template, radius) * ENDPOINT_WEIGHT / scale
    }

    /**
     * Like [distance], but it gives up early: once the partial score passes [bound] it
     * returns [Float.POSITIVE_INFINITY].
     *
     * The endpoints are scored first, then the location part as it accumulates, and only
     * then the shape, which has to normalise both paths.
     */
    fun distanceWithin(
        traced: List<Point>,
        template: List<Point>,
        radius: Float,
        bound: Float,
    ): Float {
        require(traced.size == template.size) { "resample both first" }
        if (traced.isEmpty()) return Float.MAX_VALUE
        val scale = max(radius, 0.0001f)
        val ends = endpointDistance(traced, template, radius) * ENDPOINT_WEIGHT / scale
        if (ends > bound) return Float.POSITIVE_INFINITY

        val n = traced.size
        var sum = 0.0
        for (i in 0 until n) {
            val d = hypot(traced[i].x - template[i].x, traced[i].y - template[i].y)
            sum += max(0f, d - radius).toDouble()
            // Checked every fourth point, to keep the bound test cheap.
            if (i and 3 == 3 && (sum / n).toFloat() * LOCATION_WEIGHT / scale + ends > bound) {
                return Float.POSITIVE_INFINITY
            }
        }
        val location = (sum / n).toFloat()
        return shapeDistance(traced, template) * SHAPE_WEIGHT +
            LOCATION_WEIGHT * location / scale +
            ends
    }

    /**
     * [distanceWithin], but the template is handed over as the raw picked points and resampled
     * here, into [scratch], whose first [traced].size * 2 values are overwritten. [cumulative]
     * receives the arc length to each of the first [count] picked points.
     *
     * The resampling is the same arithmetic as [resample], spaced evenly over [total].
     */
    fun fitWithin(
        traced: List<Point>,
        xs: FloatArray, ys: FloatArray, count: Int,
        total: Float,
        radius: Float,
        bound: Float,
        scratch: FloatArray,
        cumulative: FloatArray,
    ): Float {
        val n = traced.size
        // [scratch] must hold at least 2 * n values and [cumulative] at least [count].
        if (n == 0 || count == 0) return Float.MAX_VALUE

        // Arc length to each picked point, so the walk to any resampled one is one at a time.
        cumulative[0] = 0f
        for (i in 1 until count) {
            cumulative[i] = cumulative[i - 1] + hypot(xs[i] - xs[i - 1], ys[i] - ys[i - 1])
        }

        val scale = max(radius, 0.0001f)
        fun sample(i: Int, from: Int): Int {
            // With one picked point, one sample or no length, every sample is the first picked
            // point and seg does not move.
            if (count == 1 || n <= 1 || total <= 0f) {
                scratch[i * 2] = xs[0]; scratch[i * 2 + 1] = ys[0]; return from
            }
            val target = total * i / (n - 1)
            var seg = from
            // If [total] exceeds the picked points' own arc length, seg stops at count - 2 and t
            // clamps to 1, so later targets sit on the last picked point.
            while (seg < count - 2 && cumulative[seg + 1] < target) seg++
            val span = cumulative[seg + 1] - cumulative[seg]
            val t = if (span > 0f) ((target - cumulative[seg]) / span).coerceIn(0f, 1f) else 0f
            scratch[i * 2] = xs[seg] + (xs[seg + 1] - xs[seg]) * t
            scratch[i * 2 + 1] = ys[seg] + (ys[seg + 1] - ys[seg]) * t
            return seg
        }
        // First and last resampled points, to grade the endpoints before anything else.
        sample(0, 0)
        // This starts from segment 0 because the walk is independent of the one for sample 0.
        sample(n - 1, 0)
        val startGap = hypot(traced[0].x - scratch[0], traced[0].y - scratch[1])
        val endGap = hypot(traced[n - 1].x - scratch[(n - 1) * 2], traced[n - 1].y - scratch[(n - 1) * 2 + 1])
        val ends = (max(0f, startGap - radius) + max(0f, endGap - radius)) / 2f * ENDPOINT_WEIGHT / scale
        if (ends > bound) return Float.POSITIVE_INFINITY

        // The template, and the location part as it accumulates.
        var sum = 0.0
        // seg carries over between iterations because targets only increase. Samples 0 and n - 1
        // are written again here with the same values.
        var seg = 0
        for (i in 0 until n) {
            seg = sample(i, seg)
            val d = hypot(traced[i].x - scratch[i * 2], traced[i].y - scratch[i * 2 + 1])
            sum += max(0f, d - radius).toDouble()
            // The same early exit as in [distanceWithin]. The partial sum over the full n never
            // exceeds the final location part, so leaving here cannot drop a path that would have
            // passed.
            if (i and 3 == 3 && (sum / n).toFloat() * LOCATION_WEIGHT / scale + ends > bound) {
                return Float.POSITIVE_INFINITY
            }
        }

        // The shape part needs the template as a list of points.
        val template = List(n) { Point(scratch[it * 2], scratch[it * 2 + 1]) }
        val location = (sum / n).toFloat()
        return shapeDistance(traced, template) * SHAPE_WEIGHT +
            LOCATION_WEIGHT * location / scale +
            ends
    }

    /**
     * How far apart the two paths are at the two ends: the mean of how far the first points
     * and the last points are apart beyond [radius].
     */
    fun endpointDistance(traced: List<Point>, template: List<Point>, radius: Float): Float {
        if (traced.isEmpty() || template.isEmpty()) return Float.MAX_VALUE
        val down = hypot(
            traced.first().x - template.first().x,
            traced.first().y - template.first().y,
        )
        val up = hypot(
            traced.last().x - template.last().x,
            traced.last().y - template.last().y,
        )
        return (max(0f, down - radius) + max(0f, up - radius)) / 2f
    }

    /** How much shorter than the template, as a fraction of it, a traced path may be. */
    const val SHORTER_BY = 0.35f

    /** How much longer than the template, as a fraction of it, a traced path may be. */
    const val LONGER_BY = 1.0f

    /**
     * Whether the traced length is plausible for a word whose template has length [template]:
     * the ratio must lie between 1 - [SHORTER_BY] and 1 + [LONGER_BY].
     */
    fun lengthPlausible(traced: Float, template: Float): Boolean {
        // A zero-length template matches only a zero-length trace, which avoids dividing by zero.
        if (template <= 0f) return traced <= 0f
        val ratio = traced / template
        // With a template of 100, the trace must be between 65 and 200.
        return ratio in (1f - SHORTER_BY)..(1f + LONGER_BY)
    }

    /** A point where the finger came to rest along the trace, and where in the stroke it was. */
    data class Pause(val at: Point, val place: Place) {
        /** Whether the pause was at either end of the stroke. */
        val atEnd: Boolean get() = place != Place.MIDDLE
    }

    /** The smallest spacing kept by [thin], as a fraction of a key width. */
    const val THIN_GAP = 0.04f

    /** How long a finger must rest mid-stroke to count as a pause. */
    const val DWELL_MS = 220L

    /** How far, as a fraction of a key width, a finger may drift and still be resting. */
    const val DWELL_RADIUS = 0.15f

    /** And at the two ends, longer. */
    const val EDGE_DWELL_MS = 300L

    /**
     * Finds runs of samples that stay within [radius] key widths of their first sample for at
     * least [ms] milliseconds, or [edgeMs] at the start or end of the stroke.
     */
    fun pauses(
        path: List<Point>,
        times: List<Long>,
        keyWidth: Float,
        radius: Float = DWELL_RADIUS,
        ms: Long = DWELL_MS,
        edgeMs: Long = EDGE_DWELL_MS,
    ): List<Pause> {
        // [times] must run parallel to [path], one timestamp per sample.
        if (path.size < 2 || path.size != times.size || keyWidth <= 0f) return emptyList()
        val near = keyWidth * radius
        val dwells = ArrayList<Pause>(2)
        var i = 0
        while (i < path.size) {
            var j = i
            // Drift is measured from the run's first sample, not from the previous one, so a slow
            // creep ends the run once it leaves the circle. With a key width of 100 the circle is
            // 15.
            while (j + 1 < path.size &&
                hypot(path[j + 1].x - path[i].x, path[j + 1].y - path[i].y) <= near) j++
            val place = when {
                j == path.size - 1 -> Place.END
                i == 0 -> Place.START
                else -> Place.MIDDLE
            }
            if (times[j] - times[i] >= if (place == Place.MIDDLE) ms else edgeMs) {
                // The run's middle sample stands for the pause.
                dwells.add(Pause(path[(i + j) / 2], place))
                // This skips past the whole run so no sample joins two pauses. Otherwise it tries
                // the next start one sample on.
                i = j + 1
            } else i++
        }
        return dwells
    }

    /** Where a pause was found. */
    enum class Place { START, MIDDLE, END }
}
