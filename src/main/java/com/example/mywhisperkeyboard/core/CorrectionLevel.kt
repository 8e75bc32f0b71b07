package com.example.mywhisperkeyboard.core

/**
 * The four things the keyboard can do about the words you type, bundled so
 * one choice sets the underlying switches.
 *
 * The underlying preferences are separate booleans: [Companion.of] derives a
 * level from them, and [switches] gives the values a level writes.
 */
enum class CorrectionLevel(
    val title: String,
    val note: String,
    val autocorrect: Boolean,
    val aggressive: Boolean,
    val underline: Boolean,
) {
    /** Nothing is changed and nothing is underlined. */
    OFF(
        title = "Off",
        note = "Nothing is changed and nothing is underlined",
        autocorrect = false, aggressive = false, underline = false,
    ),

    /** Mistakes are marked, never changed by themselves. */
    UNDERLINE(
        title = "Underline only",
        note = "Mistakes are underlined; tap one to fix it. Nothing changes by itself",
        autocorrect = false, aggressive = false, underline = true,
    ),

    /** Clear typos are fixed at the space, and mistakes are marked. */
    FIX(
        title = "Fix as I type",
        note = "Clear typos are fixed at space, and mistakes are underlined - tap one to fix it",
        autocorrect = true, aggressive = false, underline = true,
    ),

    /** Also fixes words the engine is fairly, not certainly, sure of. */
    MORE(
        title = "Fix more",
        note = "Fixes words it is fairly sure of as well - more changes, more to undo",
        autocorrect = true, aggressive = true, underline = true,
    ),
    ;

    /** The four switches this level writes, in the order they are written. */
    fun switches(): List<Pair<String, Boolean>> = listOf(
        AUTOCORRECT to autocorrect,
        AGGRESSIVE to aggressive,
        GRAMMAR to autocorrect,
        UNDERLINE_PREF to underline,
    )

    companion object {
        // The preference keys.
        const val AUTOCORRECT = "auto_correct_enabled"
        const val AGGRESSIVE = "auto_correct_aggressive"
        const val GRAMMAR = "grammar_rules_enabled"
        const val UNDERLINE_PREF = "underline_mistakes"

        /** The level these switches add up to. */
        fun of(autocorrect: Boolean, aggressive: Boolean, underline: Boolean): CorrectionLevel =
            when {
                !autocorrect && !underline -> OFF
                !autocorrect -> UNDERLINE
                !aggressive -> FIX
                else -> MORE
            }
    }
}
