/*
 * Runs SummaryLook under Robolectric with the test application as context and checks the views it
 * builds. The first test passes a small marked-up summary to show, reads the column's children in
 * order and checks their text, bullet markers, sizes and heading colour. The second checks the
 * quoted text from source, which toggles on each tap, and the click callback and wording of the
 * deeper card.
 */
package com.example.mywhisperkeyboard.platform

import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SummaryLookTest {
    private val context = RuntimeEnvironment.getApplication()
    private val look = SummaryLook(context)

    @Test
    fun showLaysTheSummaryOut() {
        val column = LinearLayout(context)
        look.show(column, "# Title #\n- one\n• **two**\n\n* three\nLead line\nMore __text__\n## Next")
        val views = (0 until column.childCount).map { column.getChildAt(it) }
        // A bullet row is a LinearLayout whose second child holds the text, and every other child
        // is a plain TextView.
        val texts = views.map { v -> if (v is LinearLayout) (v.getChildAt(1) as TextView).text.toString() else (v as TextView).text.toString() }
        assertEquals(listOf("Title", "one", "two", "three", "Lead line", "More text", "Next"), texts)
        assertTrue(views.subList(1, 4).all { it is LinearLayout && (it.getChildAt(0) as TextView).text == "•" })
        // textSize is in pixels, so the expected sp values are multiplied by scaledDensity.
        assertEquals(19f * context.resources.displayMetrics.scaledDensity, (views[4] as TextView).textSize, 0.01f)
        assertEquals(16.5f * context.resources.displayMetrics.scaledDensity, (views[5] as TextView).textSize, 0.01f)
        assertEquals(0xFF00BFA5.toInt(), (views[0] as TextView).currentTextColor)
    }

    @Test
    fun sourceExpandsOnATapAndDeeperCallsBack() {
        val whole = "word ".repeat(40) + "\nend"
        val source = look.source(whole) as TextView
        // Newlines become single spaces and the text is cut to 160 characters, so the
        // 204-character input is cut short before the ellipsis and the tap hint.
        val collapsed = "“" + whole.replace(Regex("\n+"), " ").trim().take(160) + "…”\nTap to see all of what is being summarised"
        assertEquals(collapsed, source.text.toString())
        source.performClick()
        assertEquals(whole, source.text.toString())
        source.performClick()
        assertEquals(collapsed, source.text.toString())
        // Text under the limit still gets the quotes and the hint, but no ellipsis.
        assertEquals("“short”\nTap to see all of what is being summarised", (look.source("short") as TextView).text.toString())

        var taps = 0
        val card = look.deeper("the page", 1200) { taps++ }
        card.performClick()
        assertEquals(1, taps)
        assertEquals("A fuller summary of the page: every main part in order, with the details - about 1,200 words",
            (card.getChildAt(1) as TextView).text.toString())
        assertEquals("12.5", "%.1f".format(look.note("n").textSize / context.resources.displayMetrics.scaledDensity))
    }
}
