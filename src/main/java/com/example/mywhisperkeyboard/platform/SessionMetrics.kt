/*
 * Collects per-session keyboard usage figures and returns them as one flat map. Call begin first:
 * it stores the session's setting flags, sets the start time and clears every counter, map and
 * timing anchor. Each record method then bumps its own counter or map. Keystrokes and backspaces
 * share one timing anchor for active time, while recordCharacterReached keeps a separate anchor
 * for per-character reach times. toFields then reports the counters, copies of the maps and the
 * elapsed time since begin, clamped at zero.
 */
package com.example.mywhisperkeyboard.platform

import android.text.InputType

/**
 * Local aggregates for the current input-view session: counts, rough active time
 * and per-character reach times.
 */
class SessionMetrics {

    var charsTyped = 0
        private set
    var backspaces = 0
        private set
    var wordsTyped = 0
        private set
    var wordsLearned = 0
        private set
    /**
     * Has no public getter; it is only reported through toFields as taps_moved.
     */
    private var tapsMoved = 0
    var wordsUnknown = 0
        private set
    var voiceChars = 0
        private set
    var recordingsStarted = 0
        private set
    var transcriptions = 0
        private set
    var transcribeFails = 0
        private set
    var transcriptsChecked = 0
        private set
    var transcriptWords = 0
        private set
    var transcriptWordsFixed = 0
        private set
    var autocorrectApplied = 0
        private set
    var autocorrectUndone = 0
        private set
    var suggestionsShown = 0
        private set
    var layoutSwitches = 0
        private set

    /** Reset every counter and open a fresh session. */
    fun begin(
        now: Long,
        layout: String,
        openedTo: String,
        numberRow: Boolean,
        orientation: String = "portrait",
        composing: Boolean = false,
        boundaryModel: Boolean = false,
        glide: Boolean = false,
        autocorrect: Boolean = false,
        keyHints: Boolean = false,
        touchModel: Boolean = false,
    ) {
        // These settings are only stored here and echoed as-is by toFields; no counting logic
        // reads them.
        this.layout = layout
        this.openedTo = openedTo
        this.numberRow = numberRow
        this.orientation = orientation
        this.composing = composing
        this.boundaryModel = boundaryModel
        this.glide = glide
        this.autocorrect = autocorrect
        this.keyHints = keyHints
        this.touchModel = touchModel
        // duration_ms in toFields is measured from this timestamp.
        startedAt = now
        charsTyped = 0
        backspaces = 0
        wordsTyped = 0
        wordsLearned = 0
        tapsMoved = 0
        wordsUnknown = 0
        voiceChars = 0
        recordingsStarted = 0
        transcriptions = 0
        transcribeFails = 0
        transcriptsChecked = 0
        transcriptWords = 0
        transcriptWordsFixed = 0
        autocorrectApplied = 0
        autocorrectUndone = 0
        suggestionsShown = 0
        suggestionsTaken.clear()
        fieldTypes.clear()
        // Zero means there is no previous key, so the first keystroke of a new session is not
        // timed against the last session's keys.
        activeMillis = 0L
        lastKeyAt = 0L
        letterCount = 0
        letterMillis = 0L
        symbolCost.clear()
        layoutSwitches = 0
        // Cleared so the first character of the new session only sets the anchor and is not
        // charged.
        lastCharAt = 0L
    }

    /** Counts one field of the given kind (see [fieldKind]). */
    fun recordFieldType(kind: String) {
        // A kind not seen yet starts at zero, so each call adds exactly one to its kind.
        fieldTypes[kind] = (fieldTypes[kind] ?: 0) + 1
    }

    /**
     * Also feeds accumulateActive, which shares lastKeyAt with recordBackspace. A key followed by
     * a backspace therefore still adds their gap to active time.
     */
    fun recordKeystroke(now: Long) {
        charsTyped++
        accumulateActive(now)
    }

    /**
     * One reached character. Charges the gap since the previous character to this
     * character's bucket: all letters share one baseline bucket, every other
     * non-whitespace character gets its own bucket, and whitespace is not charged
     * (it still sets the anchor). Gaps outside [1, MAX_REACH_MS] ms are rests or
     * bursts, not reaches.
     */
    fun recordCharacterReached(ch: Char, now: Long): Charged? {
        // The anchor moves before any early return. Rejected gaps and whitespace still reset the
        // starting point for the next character.
        val previous = lastCharAt
        lastCharAt = now
        // The first character after begin has no previous time and returns null.
        if (previous <= 0L) return null
        val gap = now - previous
        // Example: anchor 1000 and now 1250 gives a gap of 250, which is charged. A gap of 0, a
        // negative gap or a gap of 12000 returns null, but the anchor still moves to now.
        if (gap !in 1..MAX_REACH_MS) return null
        return when {
            ch.isLetter() -> {
                letterCount++
                letterMillis += gap
                // Letters are not broken down per character. Their count and total time are
                // reported together as key_baseline.
                Charged("", gap)
            }
            !ch.isWhitespace() -> {
                val key = ch.toString()
                // Each slot holds the reach count and the summed milliseconds. Example: ","
                // reached after 300 ms and later after 500 ms gives [2, 800].
                val slot = symbolCost.getOrPut(key) { longArrayOf(0L, 0L) }
                slot[0]++
                slot[1] += gap
                Charged(key, gap)
            }
            else -> null
        }
    }

    fun recordLayoutSwitch() {
        layoutSwitches++
    }

    fun recordBackspace(now: Long) {
        backspaces++
        accumulateActive(now)
    }

    fun recordWordTyped() {
        wordsTyped++
    }

    fun recordTapMoved() {
        tapsMoved++
    }

    fun recordCompletion(result: WordPredictor.Completion) {
        // The two flags are checked separately, so one completion can raise both counters.
        if (result.firstSighting) wordsLearned++
        if (result.wasUnknown) wordsUnknown++
    }

    fun recordRecordingStarted() {
        recordingsStarted++
    }

    fun recordTranscription(chars: Int) {
        transcriptions++
        voiceChars += chars
    }

    fun recordTranscribeFail() {
        transcribeFails++
    }

    fun recordTranscriptChecked(words: Int, changed: Int) {
        // A call with no words is dropped whole, including its changed count. changed is not
        // compared against words.
        if (words <= 0) return
        transcriptsChecked++
        transcriptWords += words
        transcriptWordsFixed += changed
    }

    fun recordAutocorrectApplied() {
        autocorrectApplied++
    }

    fun recordAutocorrectUndone() {
        autocorrectUndone++
    }

    fun recordSuggestionsShown() {
        suggestionsShown++
    }

    fun recordSuggestionTaken(kind: String) {
        suggestionsTaken[kind] = (suggestionsTaken[kind] ?: 0) + 1
    }

    /** Sums gaps between back-to-back keystrokes, capped so resting doesn't count. */
    private fun accumulateActive(now: Long) {
        // If lastKeyAt is zero there is no previous key yet, so nothing is added.
        if (lastKeyAt > 0L) {
            val gap = now - lastKeyAt
            // Example: keys at 1000, 1400 and 9000. The 400 gap counts, the 7600 gap exceeds 5000
            // and is skipped, so active time is 400. The anchor still ends at 9000.
            if (gap in 1..IDLE_GAP_MS) activeMillis += gap
        }
        lastKeyAt = now
    }

    private var layout = ""
    private var openedTo = ""
    private var numberRow = false
    private var orientation = "portrait"
    private var composing = false
    private var boundaryModel = false
    private var glide = false
    private var autocorrect = false
    private var keyHints = false
    private var touchModel = false
    private var startedAt = 0L
    private var activeMillis = 0L
    private var lastKeyAt = 0L
    private var letterCount = 0
    private var letterMillis = 0L
    private val symbolCost = mutableMapOf<String, LongArray>() // char -> [n, ms]
    private var lastCharAt = 0L // previous reached character, any bucket
    private val suggestionsTaken = mutableMapOf<String, Int>()
    private val fieldTypes = mutableMapOf<String, Int>()

    /**
     * Only these six counters decide activity. A session with only words typed, taps moved, layout
     * switches, field types or suggestion picks reports false.
     */
    fun hasActivity(): Boolean =
        charsTyped > 0 || backspaces > 0 || transcriptions > 0 ||
            recordingsStarted > 0 || transcribeFails > 0 || suggestionsShown > 0

    /** The session as flat fields. */
    fun toFields(now: Long): Map<String, Any> = mapOf(
        "layout" to layout,
        "orientation" to orientation,
        "composing" to composing,
        "boundary_model" to boundaryModel,
        "glide" to glide,
        "autocorrect" to autocorrect,
        "key_hints" to keyHints,
        "touch_model" to touchModel,
        "opened_to" to openedTo,
        "number_row" to numberRow,
        "duration_ms" to (now - startedAt).coerceAtLeast(0),
        "active_ms" to activeMillis,
        "chars_typed" to charsTyped,
        "backspaces" to backspaces,
        "taps_moved" to tapsMoved,
        "words_typed" to wordsTyped,
        "words_learned" to wordsLearned,
        "words_unknown" to wordsUnknown,
        "voice_chars" to voiceChars,
        "recordings_started" to recordingsStarted,
        "transcriptions" to transcriptions,
        "transcribe_fails" to transcribeFails,
        "transcripts_checked" to transcriptsChecked,
        "transcript_words" to transcriptWords,
        "transcript_words_fixed" to transcriptWordsFixed,
        "ac_applied" to autocorrectApplied,
        "ac_undone" to autocorrectUndone,
        "sugg_shown" to suggestionsShown,
        "sugg_taken" to suggestionsTaken.toMap(),
        "field_types" to fieldTypes.toMap(),
        "key_baseline" to listOf(letterCount, letterMillis),
        "key_reach" to symbolCost.mapValues { listOf(it.value[0], it.value[1]) },
        "layout_switches" to layoutSwitches,
    )

    /** The bucket a reached character was charged to ("" for letters) and the gap in ms. */
    data class Charged(val bucket: String, val millis: Long)

    /**
     * fieldKind needs no instance, so a caller can turn an input type into a kind string and pass
     * it to recordFieldType.
     */
    companion object {
        /** Longer gaps between keystrokes are rests, not active time. */
        private const val IDLE_GAP_MS = 5000L

        /** Longer gaps between characters are pauses, not reaches. */
        private const val MAX_REACH_MS = 10000L

        /** What kind of field was focused, from its EditorInfo input type. */
        fun fieldKind(inputType: Int, isPassword: Boolean): String {
            // Tested before the class, so a password field of any class reports "password".
            if (isPassword) return "password"
            // Only the class bits decide the kind here. Example: a text-class input type with the
            // email variation maps to "email", and any unlisted class maps to "other".
            return when (inputType and InputType.TYPE_MASK_CLASS) {
                InputType.TYPE_CLASS_NUMBER -> "number"
                InputType.TYPE_CLASS_PHONE -> "phone"
                InputType.TYPE_CLASS_DATETIME -> "datetime"
                // The variation is read only for the text class. Text variations not listed here,
                // including password variations when isPassword is false, report "text".
                InputType.TYPE_CLASS_TEXT -> when (
                    inputType and InputType.TYPE_MASK_VARIATION
                ) {
                    InputType.TYPE_TEXT_VARIATION_URI -> "uri"
                    InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS -> "email"
                    InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT -> "web_text"
                    InputType.TYPE_TEXT_VARIATION_FILTER -> "search"
                    else -> "text"
                }
                else -> "other"
            }
        }
    }
}
