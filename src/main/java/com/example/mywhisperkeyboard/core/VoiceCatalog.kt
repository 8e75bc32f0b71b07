package com.example.mywhisperkeyboard.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Voice catalog parsed from a JSON voice list.
 *
 * The selectable speech id is `"<voiceId>"` or `"<voiceId>:<styleId>"`.
 * Voices whose kind is not "preset" are custom voices made by the user.
 *
 * parse()/find()/exists() are pure functions.
 */
object VoiceCatalog {

    data class Style(val id: String, val name: String)

    data class Voice(
        val id: String,
        val name: String,
        val kind: String,
        val gender: String = "",
        val native: String = "",
        val description: String = "",
        val supportsInstruct: Boolean = true,
        val modes: List<String> = emptyList(),
        val styles: List<Style> = emptyList(),
        /** Custom voices: likeness as a fraction (0..1). */
        val likeness: Double? = null,
        /** Custom voices: the default mode, if one is given. */
        val defaultMode: String? = null,
    ) {
        val isCustom: Boolean get() = kind != "preset"

        /** One-line summary of the voice. */
        val summary: String
            get() = if (!isCustom) {
                listOf(gender.replaceFirstChar { it.uppercase() }, native, description)
                    .filter { it.isNotBlank() }.joinToString(" · ")
            } else {
                // Every custom kind other than "clone" is described as coming from a description.
                val origin = if (kind == "clone") "Your voice, from a recording"
                             else "Your voice, from a description"
                // The fraction is truncated, not rounded: 0.879 becomes "likeness 87%".
                val acc = likeness?.let { "likeness ${(it * 100).toInt()}%" }
                val desc = description.takeIf { it.isNotBlank() }
                listOfNotNull(origin, acc, desc).joinToString(" · ")
            }
    }

    /** Parse a voice list response (`{"data": [...]}`). Preset voices first, then custom ids. */
    fun parse(json: String): List<Voice> {
        // Malformed JSON or a missing "data" array yields an empty list instead of throwing.
        val data = runCatching { JSONObject(json).optJSONArray("data") }.getOrNull()
            ?: return emptyList()
        // Entries that are not objects are skipped, and voices with a blank id are dropped because
        // they could never be selected.
        val all = (0 until data.length())
            .mapNotNull { data.optJSONObject(it)?.let(::voice) }
            .filter { it.id.isNotBlank() }
        // Filtering keeps the response order within each group, so presets stay in server order
        // ahead of custom voices.
        return all.filter { !it.isCustom } + all.filter { it.isCustom }
    }

    /** Find a voice by id or voice-id:style-id selection. Missing → null. */
    fun find(voices: List<Voice>, id: String): Voice? =
        voices.find { it.id == id.substringBefore(':') }

    /** Whether the selection resolves on these voices. */
    fun exists(voices: List<Voice>, id: String): Boolean {
        val voice = find(voices, id) ?: return false
        // With no colon this is empty, so a bare voice id is valid. For example, "v1:s2" gives
        // "s2", and "v1:" gives "" and also passes.
        val style = id.substringAfter(':', "")
        return style.isEmpty() || voice.styles.any { it.id == style }
    }

    /**
     * A blank name falls back to the id, and a blank kind counts as "preset".
     */
    private fun voice(o: JSONObject): Voice = Voice(
        id = o.optString("id"),
        name = o.optString("name").ifBlank { o.optString("id") },
        kind = o.optString("kind").ifBlank { "preset" },
        gender = o.optString("gender"),
        native = o.optString("native"),
        description = o.optString("description"),
        supportsInstruct = o.optBoolean("supports_instruct", true),
        modes = strings(o.optJSONArray("modes")),
        styles = o.optJSONArray("styles")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                .map { Style(it.optString("id"), it.optString("name").ifBlank { it.optString("id") }) }
                .filter { it.id.isNotBlank() }
        } ?: emptyList(),
        likeness = if (o.has("likeness") && !o.isNull("likeness")) o.optDouble("likeness") else null,
        defaultMode = if (o.has("default_mode") && !o.isNull("default_mode")) {
            o.optString("default_mode").takeIf { it.isNotBlank() }
        } else null,
    )

    private fun strings(a: JSONArray?): List<String> =
        if (a == null) emptyList()
        else (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
}
