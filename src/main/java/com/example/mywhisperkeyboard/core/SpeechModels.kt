package com.example.mywhisperkeyboard.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * What a speech model is: its files by role, the parts it is downloaded in and their checksum.
 */
object SpeechModels {

    /** The file roles each model family needs. */
    private val ROLES = mapOf("whisper" to listOf("model"))

    data class Model(
        val id: String,
        val name: String,
        val family: String,
        /** File name by role. */
        val files: Map<String, String>,
        /** The parts the archive is downloaded in, in order. */
        val parts: List<String>,
        /** Lowercase hex SHA-256 of the parts read back to back. */
        val sha256: String,
    ) {
        fun toJson(): JSONObject = JSONObject()
            .put("id", id)
            .put("name", name)
            .put("family", family)
            .put("files", JSONObject().apply { files.forEach { (role, file) -> put(role, file) } })
            .put("parts", JSONArray(parts))
            .put("sha256", sha256)
    }

    /** The file roles a model of [family] needs; none for a family this app does not know. */
    fun rolesFor(family: String): List<String> = ROLES[family].orEmpty()

    /**
     * Reads what [Model.toJson] writes. Null for a missing field, an unknown family or a role
     * of the family without a file.
     */
    fun parseModel(json: JSONObject): Model? {
        fun text(name: String) = json.optString(name, "").takeIf { it.isNotBlank() }
        val family = text("family")?.takeIf { it in ROLES } ?: return null
        val filesJson = json.optJSONObject("files") ?: return null
        val files = filesJson.keys().asSequence().associateWith { filesJson.optString(it, "") }
            .filterValues { it.isNotBlank() }
        if (rolesFor(family).any { it !in files }) return null
        val partsJson = json.optJSONArray("parts") ?: return null
        return Model(
            id = text("id") ?: return null,
            name = text("name") ?: return null,
            family = family,
            files = files,
            parts = (0 until partsJson.length()).map { partsJson.optString(it) },
            sha256 = text("sha256") ?: return null,
        )
    }
}
