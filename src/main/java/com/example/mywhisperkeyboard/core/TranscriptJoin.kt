package com.example.mywhisperkeyboard.core

/**
 * Spacing between dictation segments: a transcript gets a leading space when the
 * text before it doesn't end in whitespace, unless it starts with whitespace or a
 * character that attaches to the previous word.
 */
object TranscriptJoin {

    private const val ATTACHES_TO_PREVIOUS = ".,;:!?)]}'’%…"

    fun spaced(before: CharSequence?, transcript: String): String {
        if (transcript.isEmpty()) return transcript
        val last = before?.lastOrNull() ?: return transcript
        if (last.isWhitespace()) return transcript
        val first = transcript.first()
        if (first.isWhitespace() || first in ATTACHES_TO_PREVIOUS) return transcript
        return " $transcript"
    }
}
