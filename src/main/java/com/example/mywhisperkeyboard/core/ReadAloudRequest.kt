package com.example.mywhisperkeyboard.core

import org.json.JSONObject

/**
 * What the read aloud key asks for, and in what form.
 */
object ReadAloudRequest {

    /** How its voice speaks. */
    enum class Style(val id: String, val label: String, val instruction: String?) {
        // NATURAL sends no instruction; CUSTOM takes the user's own text instead.
        NATURAL("natural", "Natural", null),
        WARM("warm", "Warm", "Speak warmly, like talking to a friend."),
        CALM("calm", "Calm and slow", "Speak calmly and a little slowly."),
        BRIGHT("bright", "Bright", "Speak brightly and with energy."),
        WHISPER("whisper", "Whisper", "Whisper."),
        CUSTOM("custom", "Your own\u2026", null),
        ;

        companion object {
            /**
             * An unknown id gives NATURAL, so renaming an id changes which style it maps to.
             */
            fun of(id: String): Style = entries.firstOrNull { it.id == id } ?: NATURAL
        }
    }

    /** How a custom voice is voiced. */
    enum class Mode(val id: String, val label: String) {
        AUTO("auto", "Each voice's own (recommended)"),
        ACCURATE("accurate", "Best likeness"),
        ICL("icl", "Lively - from its recording (beta)"),
        EXPRESSIVE("expressive", "Follows the speaking style"),
        ;

        companion object {
            /**
             * An unknown id gives AUTO.
             */
            fun of(id: String): Mode = entries.firstOrNull { it.id == id } ?: AUTO
        }
    }

    data class Settings(
        val voice: String = "ryan",
        val speedPercent: Int = 100,
        val style: Style = Style.NATURAL,
        val styleText: String = "",
        val language: String = "auto",
        val quality: Quality = Quality.AUTO,
        val mode: Mode = Mode.AUTO,
    )

    /** What the choice of mode does, shown beside the picker. */
    fun modeNote(mode: Mode, voice: VoiceCatalog.Voice?): String = when (mode) {
        Mode.AUTO -> {
            // With no voice, or a voice with no default, the note stops after "recommended mode".
            val recommended = modeWord(voice?.defaultMode)
            "Each voice's own recommended mode${
                if (recommended == null) "" else " - for ${voice?.name}, $recommended"
            }"
        }
        Mode.ACCURATE -> "Best likeness - sounds most like the person; its feelings from its emotion clips"
        Mode.ICL -> "Lively (beta) - its recording in the prompt, for that recording's liveliness and pace"
        Mode.EXPRESSIVE -> "Follows the speaking style - less natural, and less like the person"
    }

    /** Which mode the voice is voiced in for the chosen one, and whether it is the one chosen. */
    fun modeSummary(voice: VoiceCatalog.Voice, chosen: Mode): String {
        // A voice that is not custom gets no mode, so any choice but AUTO shows as not offered.
        val used = modeWord(modeFor(voice, chosen))
        return if (chosen == Mode.AUTO) {
            "Its own${if (used == null) "" else " - $used"}"
        } else if (used != modeWord(chosen.id)) {
            "${chosen.label} - not one it offers, so its own${if (used == null) "" else " ($used)"}"
        } else chosen.label
    }

    /** The word shown for a mode id. */
    fun modeWord(id: String?): String? = when (id) {
        // AUTO and unknown ids have no word. The null checks in modeNote and modeSummary rely on
        // that.
        Mode.ACCURATE.id -> "likeness"
        Mode.ICL.id -> "lively"
        Mode.EXPRESSIVE.id -> "expressive"
        else -> null
    }

    /**
     * The mode to send. A voice that is not custom takes no mode. A custom voice takes the one
     * chosen when it offers it, and otherwise its own default, if it offers that.
     */
    fun modeFor(voice: VoiceCatalog.Voice?, chosen: Mode): String? {
        if (voice == null || !voice.isCustom) return null
        return when {
            // AUTO itself is never sent. A voice that declared no modes accepts any chosen mode.
            chosen != Mode.AUTO && offered(voice, chosen.id) -> chosen.id
            else -> voice.defaultMode?.takeIf { offered(voice, it) }
        }
    }

    /** Whether a voice offers a mode. A voice that declared none is taken to offer any. */
    private fun offered(voice: VoiceCatalog.Voice, mode: String): Boolean =
        voice.modes.isEmpty() || mode in voice.modes

    /**
     * The quality of what is asked for. PCM_WIFI asks for raw sound only on Wi-Fi.
     */
    enum class Quality(val id: String, val label: String, val note: String) {
        AUTO("auto", "Automatic", "Opus, about 0.5 MB a minute - the smallest"),
        MP3("mp3", "MP3", "About 1 MB a minute - the most compatible"),
        PCM_WIFI("pcm_wifi", "Lowest delay on Wi-Fi",
            "Raw sound on Wi-Fi, about 2.9 MB a minute; Opus on mobile data"),
        ;

        companion object {
            /**
             * An unknown id gives AUTO.
             */
            fun of(id: String): Quality = entries.firstOrNull { it.id == id } ?: AUTO
        }
    }

    /** The longest custom instruction sent. */
    const val MAX_INSTRUCTION = 500

    /** The bounds the speed is clamped to, in percent. */
    const val MIN_SPEED = 50
    const val MAX_SPEED = 200

    /** The instruction the style gives, if any. */
    fun instruction(settings: Settings): String? = when (settings.style) {
        // Trimmed, then cut to 500 characters. Whitespace-only text sends nothing, so CUSTOM then
        // behaves like NATURAL.
        Style.CUSTOM -> settings.styleText.trim().take(MAX_INSTRUCTION).ifBlank { null }
        else -> settings.style.instruction
    }

    /** Whether the voice accepts an instruction. */
    fun styleApplies(voice: VoiceCatalog.Voice?, mode: Mode): Boolean =
        if (voice == null) true
        // A custom voice takes an instruction only when voiced in its Expressive mode.
        else if (voice.isCustom) modeFor(voice, mode) == Mode.EXPRESSIVE.id && voice.supportsInstruct
        else voice.supportsInstruct

    /**
     * The format to ask for.
     */
    fun format(quality: Quality, onWifi: Boolean): String = when (quality) {
        // Off Wi-Fi this falls back to the same format as AUTO.
        Quality.PCM_WIFI -> if (onWifi) "pcm" else "opus"
        Quality.MP3 -> "mp3"
        Quality.AUTO -> "opus"
    }

    /**
     * The whole request body.
     *
     * `voice_mode` is sent only when there is a mode for the voice, and `instructions` only when
     * the voice accepts one and the style gives one.
     */
    fun body(
        text: String,
        settings: Settings,
        voice: VoiceCatalog.Voice?,
        format: String,
    ): String {
        // Speed goes out as a fraction after clamping: 250 becomes 2.0, 30 becomes 0.5, 100
        // becomes 1.0.
        val json = JSONObject()
            .put("input", text)
            .put("voice", settings.voice)
            .put("response_format", format)
            .put("stream", true)
            .put("save", false)
            .put("speed", settings.speedPercent.coerceIn(MIN_SPEED, MAX_SPEED) / 100.0)
        // Blank and "auto" both leave language out of the request.
        if (settings.language.isNotBlank() && settings.language != "auto") {
            json.put("language", settings.language)
        }
        modeFor(voice, settings.mode)?.let { json.put("voice_mode", it) }
        // With no voice known, any instruction the style gives is sent. A custom voice gets one
        // only in its Expressive mode.
        if (styleApplies(voice, settings.mode)) instruction(settings)?.let { json.put("instructions", it) }
        return json.toString()
    }
}
