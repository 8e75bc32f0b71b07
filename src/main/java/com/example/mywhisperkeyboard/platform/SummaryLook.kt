package com.example.mywhisperkeyboard.platform

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

// The typography and shared pieces used by the summary screen, kept in one
// place so every part of the screen shares the same look.
internal class SummaryLook(private val context: Context) {

    private val density: Float = context.resources.displayMetrics.density
    private fun dp(value: Int): Int = (value * density).toInt()
    private fun colour(name: String, fallback: Int): Int {
        val id = context.resources.getIdentifier(name, "color", context.packageName)
        return if (id == 0) fallback else ContextCompat.getColor(context, id)
    }

    /**
     * Set the summary into the reading column, one view per non-empty line.
     * Bold markers ("**", "__") are stripped; "#" lines become headings, lines
     * starting with a bullet marker become points, the first other line is the
     * lead and the rest are paragraphs.
     */
    fun show(column: LinearLayout, summary: String) {
        var first = true
        for (raw in summary.split('\n').map { it.trim() }.filter { it.isNotEmpty() }) {
            val clean = raw.replace("**", "").replace("__", "")
            val isHeading = clean.startsWith("#")
            val isPoint = BULLETS.any { clean.startsWith(it) }
            val text = when {
                isHeading -> clean.trimStart('#', ' ').trimEnd('#', ' ')
                else -> clean.trimStart(*BULLET_CHARS).trim()
            }
            if (text.isEmpty()) continue
            column.addView(
                when {
                    isHeading -> heading(text)
                    isPoint -> bullet(text)
                    // The opening line is the gist; the rest is prose.
                    first -> lead(text).also { first = false }
                    else -> paragraph(text)
                }
            )
        }
    }

    /** The gist reads as a statement, slightly larger than the body. */
    fun lead(text: String): TextView = TextView(context).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
        setTextColor(colour("settings_text", 0xFFE0E0E0.toInt()))
        setTypeface(typeface, Typeface.BOLD)
        setLineSpacing(dp(4).toFloat(), 1f)
        setTextIsSelectable(true)
        layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).also { it.bottomMargin = dp(16) }
    }

    /** A section heading, styled off the app's accent so it reads as structure. */
    fun heading(text: String): TextView = TextView(context).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        setTextColor(colour("settings_accent", 0xFF00BFA5.toInt()))
        setTypeface(typeface, Typeface.BOLD)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isAccessibilityHeading = true
        layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).also {
            it.topMargin = dp(14)
            it.bottomMargin = dp(8)
        }
    }

    /** A point: a narrow marker column with the text beside it. */
    fun bullet(text: String): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).also { it.bottomMargin = dp(12) }
        addView(TextView(context).apply {
            this.text = "•"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            setTextColor(colour("settings_accent", 0xFF00BFA5.toInt()))
            layoutParams = LinearLayout.LayoutParams(dp(18), WRAP)
        })
        addView(TextView(context).apply {
            this.text = text
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.5f)
            setTextColor(colour("settings_text", 0xFFE0E0E0.toInt()))
            // Extra line spacing so a point reads comfortably.
            setLineSpacing(dp(5).toFloat(), 1f)
            setTextIsSelectable(true)
            layoutParams = LinearLayout.LayoutParams(0, WRAP, 1f)
        })
    }

    /** Ordinary prose, with extra line spacing for comfortable reading. */
    fun paragraph(text: String): TextView = TextView(context).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.5f)
        setTextColor(colour("settings_text", 0xFFE0E0E0.toInt()))
        setLineSpacing(dp(5).toFloat(), 1f)
        setTextIsSelectable(true)
        layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).also { it.bottomMargin = dp(12) }
    }

    /**
     * Show what was actually summarised. The words are collapsed to a single
     * quoted line of at most 160 characters, and tapping shows them in full.
     */
    fun source(whole: String): View {
        val firstLine = whole.replace(Regex("\n+"), " ").trim().take(160) +
            if (whole.length > 160) "…" else ""
        val shownCollapsed = "“" + firstLine + "”\nTap to see all of what is being summarised"
        var expanded = false
        return TextView(context).apply {
            text = shownCollapsed
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setTextColor(colour("settings_text_secondary", 0xFF9E9E9E.toInt()))
            setLineSpacing(dp(3).toFloat(), 1f)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            setBackgroundColor(0x14FFFFFF)
            layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).also { it.bottomMargin = dp(14) }

            // Tapping swaps between the one-line summary of the words and the
            // words themselves, so a long reading can be checked against its
            // source without leaving the screen.
            setOnClickListener {
                expanded = !expanded
                text = if (expanded) whole else shownCollapsed
                setTextIsSelectable(expanded)
            }
        }
    }

    /** Small grey status text. */
    fun note(text: String): TextView = TextView(context).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
        setTextColor(colour("settings_text_secondary", 0xFF9E9E9E.toInt()))
        setLineSpacing(dp(3).toFloat(), 1f)
        layoutParams = LinearLayout.LayoutParams(MATCH, WRAP)
    }

    /** A quiet rule to divide blocks. */
    fun divider(): View = View(context).apply {
        setBackgroundColor(0x22FFFFFF)
        layoutParams = LinearLayout.LayoutParams(MATCH, dp(1)).also {
            it.topMargin = dp(20)
            it.bottomMargin = dp(14)
        }
    }

    /**
     * A tappable card leading to the fuller summary. It names what it will
     * produce and says roughly how long it will be.
     */
    fun deeper(what: String, words: Int, onTap: () -> Unit): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val accent = colour("settings_accent", 0xFF00BFA5.toInt())
            background = GradientDrawable().apply {
                cornerRadius = dp(10).toFloat()
                setColor(0x14FFFFFF)
                setStroke(dp(1), accent)
            }
            setPadding(dp(14), dp(12), dp(14), dp(12))
            minimumHeight = dp(56) // finger-sized
            isClickable = true
            contentDescription = "Go deeper: a fuller summary of $what"
            layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).also {
                it.topMargin = dp(10)
                it.bottomMargin = dp(6)
            }

            addView(TextView(context).apply {
                text = "Go deeper  ›"
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.5f)
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(accent)
            })
            addView(TextView(context).apply {
                text = String.format(
                    "A fuller summary of %s: every main part in order, " +
                        "with the details - about %,d words", what, words
                )
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f)
                setTextColor(colour("settings_text_secondary", 0xFF9E9E9E.toInt()))
                setLineSpacing(dp(2).toFloat(), 1f)
                gravity = Gravity.START
            })

            setOnClickListener { onTap() }
        }

    private companion object {
        const val MATCH = LinearLayout.LayoutParams.MATCH_PARENT
        const val WRAP = LinearLayout.LayoutParams.WRAP_CONTENT
        // Line starts that mark a point.
        val BULLETS = listOf("- ", "* ", "• ")
        // Marker characters stripped from the start of a non-heading line.
        val BULLET_CHARS = charArrayOf('-', '*', '•')
    }
}
