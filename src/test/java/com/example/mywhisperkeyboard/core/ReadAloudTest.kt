/*
 * Parses one voice catalog from JSON that mixes good and malformed entries. It then checks how
 * VoiceCatalog orders, summarises and finds voices, and how ReadAloudRequest turns Settings and a
 * voice into the JSON request body. Speed is clamped, and instructions and voice_mode are sent
 * only where the voice accepts them. The last test covers the mode notes and summaries, the audio
 * format choice, the fallbacks for unknown enum names and ReadAloudModes' choice of what to
 * summarise.
 */
package com.example.mywhisperkeyboard.core

import com.example.mywhisperkeyboard.core.ReadAloudRequest.Mode
import com.example.mywhisperkeyboard.core.ReadAloudRequest.Settings
import com.example.mywhisperkeyboard.core.ReadAloudRequest.Style
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ReadAloudTest {
    /**
     * The bare 5, the entry with an empty id and ryan's style with an empty id are all dropped.
     * The list comes out as ryan and aria, then the clone "me" and the design voice "told".
     */
    private val voices = VoiceCatalog.parse(
        """{"data":[
        {"id":"me","name":"Me","kind":"clone","likeness":0.879,"modes":["accurate","icl"],"default_mode":"icl"},
        {"id":"ryan","name":"Ryan","gender":"male","native":"English","description":"Warm","styles":[{"id":"soft","name":"Soft"},{"id":""}]},
        5, {"id":""},
        {"id":"aria","supports_instruct":false},
        {"id":"told","kind":"design","description":"Deep"}]}""",
    )
    /**
     * find also accepts "voice:style" ids; "ryan:soft" returns ryan.
     */
    private fun voice(id: String) = VoiceCatalog.find(voices, id)!!
    /**
     * Builds the body for the text "Hi" in opus format. A null voice passes no catalog entry.
     */
    private fun body(settings: Settings, voice: String?) =
        JSONObject(ReadAloudRequest.body("Hi", settings, voice?.let(::voice), "opus"))

    @Test
    fun theCatalogOrdersAndFindsVoices() {
        assertEquals(listOf("ryan", "aria", "me", "told"), voices.map { it.id })
        // The summary capitalises the gender and joins the parts with " · ".
        assertEquals("Male · English · Warm", voice("ryan").summary)
        // Likeness 0.879 is shown as 87%, so the figure is cut down rather than rounded up.
        assertEquals("Your voice, from a recording · likeness 87%", voice("me").summary)
        assertEquals("Your voice, from a description · Deep", voice("told").summary)
        assertEquals(listOf("soft"), voice("ryan:soft").styles.map { it.id })
        assertTrue(VoiceCatalog.exists(voices, "ryan:soft") && VoiceCatalog.exists(voices, "aria"))
        // An unknown style on a known voice fails, just as an unknown voice does.
        assertFalse(VoiceCatalog.exists(voices, "ryan:loud") || VoiceCatalog.exists(voices, "nobody"))
        // Input that is not JSON yields an empty list instead of throwing.
        assertTrue(VoiceCatalog.parse("not json").isEmpty())
    }

    @Test
    fun theRequestBodyCarriesOnlyWhatApplies() {
        // 250% clamps to speed 2.0, and the WARM style becomes a fixed instruction sentence. A
        // preset voice gets neither language nor voice_mode.
        val preset = body(Settings(voice = "ryan", speedPercent = 250, style = Style.WARM), "ryan")
        assertEquals(2.0, preset.getDouble("speed"), 0.0)
        assertEquals("Speak warmly, like talking to a friend.", preset.getString("instructions"))
        assertFalse(preset.has("language") || preset.has("voice_mode"))
        assertEquals(listOf("Hi", "ryan", "opus", true, false), listOf("input", "voice", "response_format", "stream", "save").map { preset.get(it) })

        // 30% clamps up to 0.5. aria has supports_instruct false, so WARM sends no instructions,
        // while the language still passes through.
        val quiet = body(Settings(voice = "aria", speedPercent = 30, style = Style.WARM, language = "de"), "aria")
        assertEquals(0.5, quiet.getDouble("speed"), 0.0)
        assertEquals("de", quiet.getString("language"))
        assertFalse(quiet.has("instructions"))

        // styleText is trimmed to "Slowly." in every body built from it below.
        val custom = Settings(voice = "me", style = Style.CUSTOM, styleText = "  Slowly. ")
        assertEquals("accurate", body(custom.copy(mode = Mode.ACCURATE), "me").getString("voice_mode"))
        // "me" does not offer an expressive mode, so the body falls back to its default_mode "icl"
        // and also drops the instructions.
        assertEquals("icl", body(custom.copy(mode = Mode.EXPRESSIVE), "me").getString("voice_mode"))
        assertFalse(body(custom.copy(mode = Mode.EXPRESSIVE), "me").has("instructions"))
        // The design voice takes the expressive mode and keeps the custom instructions.
        val open = body(custom.copy(mode = Mode.EXPRESSIVE), "told")
        assertEquals(listOf("expressive", "Slowly."), listOf(open.get("voice_mode"), open.get("instructions")))
        // With no voice chosen, custom instructions are sent as long as the text is not blank.
        assertEquals("Slowly.", body(custom, null).getString("instructions"))
        assertFalse(body(custom.copy(styleText = "  "), null).has("instructions"))
    }

    @Test
    fun notesFormatsAndModes() {
        // AUTO names the voice's own default; "icl" reads as "lively".
        assertEquals("Each voice's own recommended mode - for Me, lively", ReadAloudRequest.modeNote(Mode.AUTO, voice("me")))
        assertEquals("Each voice's own recommended mode", ReadAloudRequest.modeNote(Mode.AUTO, null))
        assertTrue(ReadAloudRequest.modeNote(Mode.ICL, null).startsWith("Lively (beta)"))
        assertEquals("Its own - lively", ReadAloudRequest.modeSummary(voice("me"), Mode.AUTO))
        assertEquals("Best likeness", ReadAloudRequest.modeSummary(voice("me"), Mode.ACCURATE))
        // EXPRESSIVE is not among me's modes, so the summary names its own default instead.
        assertEquals("Follows the speaking style - not one it offers, so its own (lively)", ReadAloudRequest.modeSummary(voice("me"), Mode.EXPRESSIVE))
        // ryan lists no modes, so the fallback names no mode.
        assertEquals("Best likeness - not one it offers, so its own", ReadAloudRequest.modeSummary(voice("ryan"), Mode.ACCURATE))
        // PCM_WIFI gives pcm only when the flag is true and opus otherwise. The unknown quality
        // "x" falls back to one that gives opus.
        assertEquals(listOf("pcm", "opus", "mp3", "opus"), listOf(
            ReadAloudRequest.format(ReadAloudRequest.Quality.PCM_WIFI, true), ReadAloudRequest.format(ReadAloudRequest.Quality.PCM_WIFI, false),
            ReadAloudRequest.format(ReadAloudRequest.Quality.MP3, false), ReadAloudRequest.format(ReadAloudRequest.Quality.of("x"), true)))
        // The unknown style "loud" falls back to NATURAL.
        assertEquals(listOf(Style.CALM, Style.NATURAL, Mode.ICL), listOf(Style.of("calm"), Style.of("loud"), Mode.of("icl")))

        assertEquals(ReadAloudModes.Mode.SUMMARISE, ReadAloudModes.of("summarise"))
        assertEquals(ReadAloudModes.Mode.READ, ReadAloudModes.of(null))
        // The selection wins when it is not blank, then copied text, then the field. The result is
        // null when all three are blank or absent.
        assertEquals(ReadAloudModes.Target(ReadAloudModes.Source.SELECTION, "s"), ReadAloudModes.summaryTarget("s", "c", "w"))
        assertEquals(ReadAloudModes.Source.COPIED, ReadAloudModes.summaryTarget("  ", "c", "w")?.source)
        assertEquals(ReadAloudModes.Source.FIELD, ReadAloudModes.summaryTarget(null, "", "w")?.source)
        assertNull(ReadAloudModes.summaryTarget(null, null, " "))
    }
}
