package com.example.mywhisperkeyboard

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** SettingsActivity run as a person uses it: type, tap, wait for the card to settle. */
class SettingsScreen {
    val activity: SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private val version: TextView = activity.findViewById(R.id.version_text)!!
    private val card: LinearLayout
        get() = (version.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(version) - 1) as LinearLayout }
    val status: TextView get() = card.getChildAt(2) as TextView
    val action: TextView get() = card.getChildAt(3) as TextView

    fun saveKey(key: String) {
        activity.findViewById<EditText>(R.id.api_key_edit_text)!!.setText(key)
        activity.findViewById<View>(R.id.save_button)!!.performClick()
        settle()
    }

    fun tap() {
        action.performClick()
        settle()
    }

    /** Runs the main looper until the card is no longer waiting on the network. */
    fun settle() {
        val end = System.currentTimeMillis() + 20_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        } while (!action.isEnabled && System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The next activity the app asked the system to start, if any. */
    fun started(): Intent? = shadowOf(activity).nextStartedActivity

    /** Every text on the screen but the key field's, in order. */
    fun texts(): List<String> = buildList { collect(activity.window.decorView, this) }

    private fun collect(v: View, out: MutableList<String>) {
        if (v is TextView && v !is EditText && v.text.isNotEmpty()) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), out)
    }
}
