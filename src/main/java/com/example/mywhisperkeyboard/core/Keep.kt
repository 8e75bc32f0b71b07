package com.example.mywhisperkeyboard.core

/**
 * How many of something to keep, from a stored setting.
 */
object Keep {

    /**
     * The cap a [stored] setting gives: a negative value (never set) gives [default], 0 means no
     * limit, and anything else is the number to keep.
     */
    fun cap(stored: Int, default: Int): Int = when {
        stored < 0 -> default
        stored == 0 -> Int.MAX_VALUE
        else -> stored
    }
}
