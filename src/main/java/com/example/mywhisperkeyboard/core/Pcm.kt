package com.example.mywhisperkeyboard.core

/** Raw-audio helpers. */
object Pcm {
    /** Little-endian signed 16-bit PCM ([count] bytes of it) → floats in [-1, 1]. */
    fun fromPcm16(bytes: ByteArray, count: Int = bytes.size): FloatArray {
        val out = FloatArray(count / 2)
        for (i in out.indices) {
            val lo = bytes[2 * i].toInt() and 0xff
            val hi = bytes[2 * i + 1].toInt()
            out[i] = ((hi shl 8) or lo) / 32768f
        }
        return out
    }

    /** Average [channels] interleaved channels down to mono; a 1-channel buffer is returned as-is. */
    fun toMono(samples: FloatArray, channels: Int): FloatArray {
        if (channels <= 1) return samples
        val frames = samples.size / channels
        val out = FloatArray(frames)
        for (f in out.indices) {
            var sum = 0f
            for (c in 0 until channels) sum += samples[f * channels + c]
            out[f] = sum / channels
        }
        return out
    }

    /** Linear resample from [from] to [to] Hz; non-positive rates return the input unchanged. */
    fun resample(samples: FloatArray, from: Int, to: Int): FloatArray {
        if (from == to || samples.isEmpty() || from <= 0 || to <= 0) return samples
        val outSize = ((samples.size.toLong() * to) / from).toInt().coerceAtLeast(1)
        val out = FloatArray(outSize)
        val ratio = from.toDouble() / to
        for (i in out.indices) {
            val pos = i * ratio
            val i0 = pos.toInt().coerceAtMost(samples.size - 1)
            val i1 = (i0 + 1).coerceAtMost(samples.size - 1)
            val frac = (pos - i0).toFloat()
            out[i] = samples[i0] * (1 - frac) + samples[i1] * frac
        }
        return out
    }

    /** Sample rate the speech models take. */
    const val MODEL_RATE = 16_000

    /** Duration of [samples] in seconds at [rate]. */
    fun seconds(samples: FloatArray, rate: Int): Double = if (rate <= 0) 0.0 else samples.size.toDouble() / rate
}
