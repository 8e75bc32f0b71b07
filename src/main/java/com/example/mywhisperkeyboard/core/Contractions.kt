package com.example.mywhisperkeyboard.core

import java.util.Locale

/**
 * Contraction forms for words typed without their apostrophe.
 *
 * One table: [typedForms] lists the words it knows, and [of] gives the
 * written form of one, matching the case it was typed in.
 */
object Contractions {

    private val FORMS = mapOf(
        // negatives
        "dont" to "don't", "doesnt" to "doesn't", "didnt" to "didn't",
        "isnt" to "isn't", "arent" to "aren't", "wasnt" to "wasn't",
        "werent" to "weren't", "hasnt" to "hasn't", "havent" to "haven't",
        "hadnt" to "hadn't", "cant" to "can't", "couldnt" to "couldn't",
        "wont" to "won't", "wouldnt" to "wouldn't", "shouldnt" to "shouldn't",
        "mustnt" to "mustn't", "neednt" to "needn't", "mightnt" to "mightn't",
        "aint" to "ain't",
        "youre" to "you're", "youve" to "you've", "youll" to "you'll",
        "youd" to "you'd",
        "theyre" to "they're", "theyve" to "they've", "theyll" to "they'll",
        "theyd" to "they'd",
        "weve" to "we've",
        "shes" to "she's", "itll" to "it'll",
        // that/who
        "thats" to "that's", "thatll" to "that'll", "thatd" to "that'd",
        "whats" to "what's", "wheres" to "where's", "theres" to "there's",
        "therell" to "there'll", "heres" to "here's", "hows" to "how's",
        "whos" to "who's", "whod" to "who'd", "wholl" to "who'll",
        // have/must contractions
        "couldve" to "could've", "shouldve" to "should've", "wouldve" to "would've",
        "mightve" to "might've", "mustve" to "must've",
        "yall" to "y'all", "oclock" to "o'clock",
    )

    /** The words, as typed without an apostrophe, that have a contraction. */
    val typedForms: Set<String>
        get() = FORMS.keys

    /** The contraction for [typed], matching its capitalisation, or null. */
    fun of(typed: String): String? {
        val curly = FORMS[typed.lowercase(Locale.ROOT)] ?: return null
        if (curly.startsWith("'")) return curly
        return when {
            typed.length > 1 && typed.all { it.isUpperCase() } -> curly.uppercase(Locale.ROOT)
            typed.first().isUpperCase() -> curly.replaceFirstChar { it.uppercase() }
            else -> curly
        }
    }
}
