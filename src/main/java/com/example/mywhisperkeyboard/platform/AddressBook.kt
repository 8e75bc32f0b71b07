package com.example.mywhisperkeyboard.platform

import android.content.Context
import android.util.Log
import com.example.mywhisperkeyboard.core.Address
import com.example.mywhisperkeyboard.core.Keep
import java.io.File
import java.util.LinkedHashMap

/**
 * The addresses the user types and sends, remembered locally.
 *
 * The file is kept sealed by [SecureStore]. [load] is lazy and runs once,
 * and changes are only written back by [flush], [remove] and [save].
 */
class AddressBook(private val context: Context?) {

    data class Entry(
        val text: String,
        val kind: Address.Kind,
        /** How often it was used. */
        val times: Int,
        val first: Long,
        val last: Long,
    )

    private var entries = LinkedHashMap<String, Entry>()

    /** True once the book is in memory; until then it has not been read. */
    private var loaded = false

    /** Whether the book holds changes that are not on disk. */
    private var dirty = false

    /**
     * Remembers [raw], if the user asks things to be remembered at all.
     *
     * A string that [Address] does not recognise is not stored.
     */
    fun remember(raw: String, allowed: Boolean, now: Long): Boolean {
        if (!allowed) return false
        val address = Address.of(raw) ?: return false
        load()

        val text = address.text
        val existing = entries[text]
        entries[text] = Entry(
            text = text,
            kind = address.kind,
            times = (existing?.times ?: 0) + 1,
            first = existing?.first ?: now,
            last = now,
        )
        trim()
        dirty = true
        return true
    }

    /** Remembers every address in [text] and returns how many were remembered. */
    fun rememberAllIn(text: String, allowed: Boolean, now: Long): Int {
        if (!allowed) return 0
        var n = 0
        for (a in Address.allIn(text)) if (remember(a.text, true, now)) n++
        return n
    }

    /**
     * What is worth offering from an empty field, most recently used first.
     */
    fun recent(kind: Address.Kind? = null, limit: Int = 8): List<Entry> {
        load()
        return entries.values
            .asSequence()
            .filter { kind == null || it.kind == kind }
            .sortedByDescending { it.last }
            .take(limit)
            .toList()
    }

    /**
     * What to offer for what has been typed so far, most used first, then
     * most recently used.
     */
    fun matching(prefix: String, kind: Address.Kind? = null, limit: Int = 5): List<Entry> {
        val typed = prefix.trim().lowercase()
        if (typed.isEmpty()) return recent(kind, limit)

        load()
        return entries.values
            .asSequence()
            .filter { kind == null || it.kind == kind }
            .filter {
                val whole = it.text.lowercase()
                // Found from its start, from after a scheme, or from the
                // part after an '@'.
                whole.startsWith(typed) ||
                    whole.substringAfter("://").startsWith(typed) ||
                    whole.substringAfter("://").removePrefix("").startsWith(typed) ||
                    whole.substringAfter('@').startsWith(typed)
            }
            .sortedWith(compareByDescending<Entry> { it.times }.thenByDescending { it.last })
            .take(limit)
            .toList()
    }

    /** Everything remembered, most recently used first. */
    fun all(): List<Entry> {
        load()
        return entries.values.sortedByDescending { it.last }
    }

    /** How many entries the book holds. */
    fun size(): Int {
        load()
        return entries.size
    }

    /** How many entries of a given kind the book holds. */
    fun count(kind: Address.Kind): Int {
        load()
        return entries.values.count { it.kind == kind }
    }

    /** Removes one address and writes the book out if it was there. */
    fun remove(text: String) {
        load()
        if (entries.remove(text) != null) {
            dirty = true
            save()
        }
    }

    /** Forgets everything, and the file with it. */
    fun clear() {
        entries.clear()
        loaded = true
        dirty = false
        runCatching { file()?.delete() }
    }

    /** Writes the book out, if it has anything to write. */
    fun flush() {
        if (!dirty) return
        save()
    }

    /**
     * Holds the book to what the user asked to keep, dropping the least
     * recently used entries first.
     */
    private fun trim() {
        val cap = Keep.cap(context?.getSharedPreferences("WhisperIMESettings", Context.MODE_PRIVATE)
            ?.getInt("address_keep", -1) ?: -1, MAX_ENTRIES)
        if (entries.size <= cap) return
        val keep = entries.values.sortedBy { it.last }.take(entries.size - cap)
        for (e in keep) entries.remove(e.text)
    }

    private fun file(): File? = context?.filesDir?.let { File(it, FILE) }

    private fun load() {
        // Once per instance: after the first call the book lives in memory.
        if (loaded) return
        loaded = true

        val f = file() ?: return
        if (!f.exists()) return

        // A book that will not open answers as if it had been empty.
        val stored = runCatching { SecureStore.unseal(f.readText()) }
        if (stored.isFailure) Log.w("AddressBook", "could not read the address book")
        val plain = stored.getOrNull() ?: return

        for (line in plain.split(LINE)) parse(line)?.let { entries[it.text] = it }
    }

    /** Writes the whole book back as one string and seals that. */
    private fun save() {
        val f = file() ?: return
        val plain = entries.values.joinToString(LINE) { format(it) }
        val sealed = runCatching { SecureStore.seal(plain) }
        if (sealed.isFailure) Log.w("AddressBook", "could not seal the address book; not writing")
        val out = sealed.getOrNull() ?: return

        val written = runCatching { f.writeText(out) }
        if (written.isFailure) Log.w("AddressBook", "could not write the address book")
        dirty = written.isFailure
    }

    companion object {
        private const val FILE = "addresses.enc"
        private const val LINE = "\n"

        /** Separates the fields of a stored line. */
        const val FIELD = '\u001f'

        /** Ceiling on remembered addresses when the user has not set one. */
        const val MAX_ENTRIES = 200

        const val OFFERED = 4

        internal fun format(e: Entry): String =
            listOf(e.text, e.kind.name, e.times, e.first, e.last).joinToString(FIELD.toString())

        internal fun parse(line: String): Entry? {
            val p = line.split(FIELD)
            if (p.size != 5) return null
            return Entry(
                text = p[0],
                kind = runCatching { Address.Kind.valueOf(p[1]) }.getOrNull() ?: return null,
                times = p[2].toIntOrNull() ?: return null,
                first = p[3].toLongOrNull() ?: return null,
                last = p[4].toLongOrNull() ?: return null,
            ).takeIf { it.text.isNotBlank() }
        }
    }
}
