package com.example.mywhisperkeyboard.core

/**
 * What a tap on the read aloud key does, and where a summary tap takes its text from.
 */
object ReadAloudModes {

    /**
     * The stored value is a Mode id. A missing or unknown one reads as READ, so renaming an id
     * changes what a saved choice becomes.
     */
    const val PREF = "read_aloud_key_mode"

    /** What a tap does. */
    enum class Mode(val id: String, val title: String, val tap: String) {
        READ(
            "read",
            "Read aloud",
            "A tap reads the selection, or the whole field",
        ),
        SUMMARISE(
            "summarise",
            "Summarise",
            "A tap summarises the selection, or what you copied, then reads the summary aloud",
        ),
    }

    /** The mode with this id; READ for anything unrecognised. */
    fun of(id: String?): Mode = Mode.entries.firstOrNull { it.id == id } ?: Mode.READ

    /** Where a tap will get its text from. */
    data class Target(val source: Source, val text: String)

    /** What can be summarised. */
    enum class Source(val what: String) {
        SELECTION("the selection"),
        COPIED("what you copied"),
        FIELD("the whole field"),
    }

    /** The summary tap's source: the selection, else the clipboard, else the field. */
    fun summaryTarget(selection: String?, copied: String?, whole: String?): Target? = when {
        // Whitespace-only text counts as absent. A selection of "  " with "hi" copied gives
        // COPIED, so the order of these checks decides precedence.
        !selection.isNullOrBlank() -> Target(Source.SELECTION, selection)
        !copied.isNullOrBlank() -> Target(Source.COPIED, copied)
        !whole.isNullOrBlank() -> Target(Source.FIELD, whole)
        else -> null
    }
}
