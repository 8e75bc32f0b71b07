package com.example.mywhisperkeyboard.core

/**
 * An e-mail or web address, as typed or sent.
 */
data class Address(val text: String, val kind: Kind) {

    enum class Kind { EMAIL, WEB }

    companion object {
        private val EMAIL = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\.[A-Za-z0-9-]+)*\.[A-Za-z]{2,}""")
        private val WEB = Regex("""(?:https?://|www\.)[^\s<>"]+""", RegexOption.IGNORE_CASE)

        /** Punctuation that ends the sentence around an address rather than the address itself. */
        private const val TRAILING = ".,;:!?)]}'\""

        /** [raw] as one address, without the punctuation of a sentence around it, or null. */
        fun of(raw: String): Address? {
            val text = raw.trim().trimStart('(', '<', '"', '\'').trimEnd(*TRAILING.toCharArray())
            return when {
                EMAIL.matches(text) -> Address(text, Kind.EMAIL)
                WEB.matches(text) -> Address(text, Kind.WEB)
                else -> null
            }
        }

        /** Every address in [text], in the order they appear. */
        fun allIn(text: String): List<Address> =
            text.split(Regex("\\s+")).mapNotNull { word ->
                (WEB.find(word) ?: EMAIL.find(word))?.let { of(it.value) }
            }
    }
}
