/*
 * Shows a card on the settings screen that lists uploaded APKs through ExchangeBrowser, picks the
 * newest one whose file name parses to a version code above the running one, and on tap downloads
 * it and hands it to the system installer. attach inserts a Card above an anchor view. The card's
 * one button either checks or installs, depending on whether a build is pending. Network callbacks
 * are moved back to the UI thread before they touch views, and a timestamp shared by all cards
 * limits automatic checks.
 */
package com.example.mywhisperkeyboard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.example.mywhisperkeyboard.platform.ExchangeBrowser
import com.example.mywhisperkeyboard.platform.SecureStore
import java.io.File
import kotlin.math.roundToInt

/**
 * Update card for the settings screen, debug build only.
 *
 * Lists the builds that have been uploaded and installs the newest one if it is
 * ahead of what is running. Installing always takes an explicit tap.
 */
object AppUpdater {

    // whisperkeyboard-X.Y.N-SHA[-dirty]-(debug|release).apk; the ownword- prefix
    // is accepted as well.
    private val NAME = Regex(
        """^(?:whisperkeyboard|ownword)-(\d+)\.(\d+)\.(\d+)-([0-9a-f]+?)(-dirty)?-(debug|release)\.apk$""",
        RegexOption.IGNORE_CASE
    )

    /** A parsed upload, comparable by [versionCode]. */
    data class RemoteBuild(
        val item: ExchangeBrowser.Item,
        val versionCode: Int,
        val versionName: String,
        val sha: String,
        val dirty: Boolean,
        val buildType: String
    )

    /** Returns null for anything that is not one of our APKs. */
    fun parse(item: ExchangeBrowser.Item): RemoteBuild? {
        // The trimmed name must match in full; for example whisperkeyboard-1.0.442-ab12-debug.apk
        // yields the groups 1, 0, 442, ab12, an empty string and debug.
        val m = NAME.matchEntire(item.name.trim()) ?: return null
        val (maj, min, patch, sha, dirty, type) = m.destructured
        // The version code comes from the patch number alone, so the example gives 442. A patch
        // too large for Int makes toIntOrNull return null, and the item is skipped.
        val code = patch.toIntOrNull() ?: return null
        // The optional dirty group destructures to an empty string when it is absent, so dirty is
        // true only when -dirty was present. The build type is lowercased because matching ignores
        // case.
        return RemoteBuild(item, code, "$maj.$min.$patch", sha, dirty.isNotEmpty(), type.lowercase())
    }

    private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

    /** Newest parsed build strictly ahead of [runningVersionCode]. */
    fun newest(items: List<ExchangeBrowser.Item>, runningVersionCode: Int): RemoteBuild? =
        items.mapNotNull(::parse)
            .filter { it.versionCode > runningVersionCode }
            .maxByOrNull { it.versionCode }

    /**
     * Build the update card and put it directly above [anchor] in the settings
     * screen.
     */
    fun attach(activity: Activity, anchor: View) {
        // If the anchor is not inside a ViewGroup, nothing is added.
        val parent = anchor.parent as? ViewGroup ?: return
        val card = Card(activity)
        // Adding at the anchor's own index shifts the anchor down one slot, which places the card
        // above it.
        parent.addView(card.root, parent.indexOfChild(anchor))
    }

    /**
     * Owns the views of one card. pending holds the build found by the last successful check and
     * decides what the button does.
     */
    private class Card(private val activity: Activity) {

        private var pending: RemoteBuild? = null
        private val density = activity.resources.displayMetrics.density
        /**
         * Converts dp to pixels; at density 2.625, dp(14) is 36.75, which rounds to 37.
         */
        private fun dp(v: Int) = (v * density).roundToInt()

        private fun colour(id: Int) = ContextCompat.getColor(activity, id)

        private val status = TextView(activity).apply {
            textSize = 11f
            setTextColor(colour(R.color.settings_text_secondary))
            layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply {
                topMargin = dp(6)
            }
        }

        private val action = TextView(activity).apply {
            textSize = 13f
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            setTextColor(colour(R.color.settings_bg))
            background = GradientDrawable().apply {
                cornerRadius = dp(10).toFloat()
                setColor(colour(R.color.settings_accent))
            }
            layoutParams = LinearLayout.LayoutParams(MATCH, dp(44)).apply {
                topMargin = dp(12)
            }
        }

        /**
         * Children are added in order: title, description, status line, then the button.
         */
        val root: LinearLayout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(colour(R.color.settings_card))
            setPadding(dp(14), dp(14), dp(14), dp(14))
            layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply {
                topMargin = dp(16)
                bottomMargin = dp(4)
            }
            addView(TextView(activity).apply {
                text = "App updates  \u00b7  debug build only"
                textSize = 13f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(colour(R.color.settings_accent))
                layoutParams = LinearLayout.LayoutParams(MATCH, WRAP)
            })
            addView(TextView(activity).apply {
                text = "Installs a newer build from your own file storage. Not present " +
                    "in release builds."
                textSize = 11f
                setTextColor(colour(R.color.settings_text_secondary))
                layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply {
                    topMargin = dp(2)
                }
            })
            addView(status)
            addView(action)
        }

        init {
            // idle runs first so that pending and both texts start in the check state before any
            // tap or automatic check.
            idle()
            action.setOnClickListener {
                val b = pending
                // With nothing pending a tap runs a manual check; after a successful check it
                // installs that build.
                if (b == null) check(auto = false) else install(b)
            }
            // Checks automatically when the card is built, throttled across cards.
            if (shouldAutoCheck()) check(auto = true)
        }

        private fun idle() {
            pending = null
            action.text = "Check for updates"
            status.text = "Running $RUNNING ($RUNNING_BUILD_TYPE)"
        }

        private companion object {
            /**
             * Two minutes between automatic checks.
             */
            private const val AUTO_CHECK_INTERVAL_MS = 2 * 60_000L

            private const val RUNNING = "1.0.441 (25e0f930)"
            private const val RUNNING_BUILD_TYPE = "debug"
            private const val RUNNING_VERSION_CODE = 441

            private const val BUILDS_URL = "https://updates.example/api/builds"
            private const val DOWNLOAD_URL = "https://updates.example/api/builds/%d/download"

            @Volatile
            private var lastAutoCheck = 0L

        }

        /**
         * Reads the key stored under api_key in the WhisperIMESettings preferences through
         * SecureStore; both the listing and the download send it.
         */
        private fun key(): String =
            SecureStore.getString(
                activity.getSharedPreferences("WhisperIMESettings", Context.MODE_PRIVATE),
                "api_key"
            )

        private fun shouldAutoCheck(): Boolean {
            // With no key the timestamp is left untouched, so a later card can still auto-check
            // once a key is set.
            if (key().isBlank()) return false

            val now = System.currentTimeMillis()
            // For example, a card built 90 seconds after the last automatic check gets 90000 <
            // 120000 and skips.
            if (now - lastAutoCheck < AUTO_CHECK_INTERVAL_MS) return false
            lastAutoCheck = now
            return true
        }

        private fun check(auto: Boolean) {
            val k = key()
            if (k.isBlank()) {
                // Manual taps report the missing key; automatic checks stay silent.
                if (!auto) status.text = "Set your API key above first"
                return
            }
            // Disabling the button blocks a second request while this one runs; every outcome in
            // the callback re-enables it.
            action.isEnabled = false
            action.text = "Checking…"

            ExchangeBrowser(activity).list(k, BUILDS_URL) { list ->
                activity.runOnUiThread {
                    action.isEnabled = true
                    if (!list.ok) {
                        // Failure and up-to-date both reset to idle, and only manual checks show a
                        // message.
                        idle()
                        if (!auto) status.text = list.message
                        return@runOnUiThread
                    }
                    val best = newest(list.items, RUNNING_VERSION_CODE)
                    if (best == null) {
                        idle()
                        if (!auto) status.text = "Up to date — running $RUNNING, nothing newer uploaded"
                        return@runOnUiThread
                    }
                    // Setting pending turns the next tap into an install of this build.
                    pending = best
                    root.setBackgroundColor(colour(R.color.settings_input_bg))
                    action.text = "Install ${best.versionName}"
                    status.text = buildString {
                        append(best.item.name)
                        append("  ·  ").append(best.item.readableSize)
                        if (best.dirty) append("  ·  built from an uncommitted tree")
                    }
                }
            }
        }

        private fun install(b: RemoteBuild) {
            // From Android O onward, installing needs the per-app unknown-sources permission. The
            // user is sent to that settings page and must tap again, and pending is left
            // unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
                status.text = "Allow this app to install packages, then tap again"
                activity.startActivity(
                    Intent(
                        "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                        Uri.parse("package:${activity.packageName}")
                    )
                )
                return
            }
            // The button stays disabled until the download callback runs.
            action.isEnabled = false
            action.text = "Downloading…"
            ExchangeBrowser(activity).download(
                apiKey = key(),
                item = b.item,
                pathTemplate = DOWNLOAD_URL
            ) { apk, message ->
                activity.runOnUiThread {
                    action.isEnabled = true
                    if (apk == null) {
                        // A failed download keeps pending, so the button offers the same install
                        // again.
                        action.text = "Install ${b.versionName}"
                        status.text = message
                        return@runOnUiThread
                    }
                    // A length that differs from the listed size counts as a broken download, and
                    // the file is not passed on; the button stays on Install for a retry.
                    if (apk.length() != b.item.sizeBytes) {
                        status.text = "Download was ${apk.length()} of ${b.item.sizeBytes} bytes — try again"
                        action.text = "Install ${b.versionName}"
                        return@runOnUiThread
                    }
                    hand(apk)
                }
            }
        }

        private fun hand(apk: File) {
            try {
                // getUriForFile throws if no FileProvider is registered under this authority or
                // the file lies outside its configured paths; the catch below reports it.
                val uri = FileProvider.getUriForFile(
                    activity, "${activity.packageName}.fileprovider", apk
                )
                activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // The read grant lets the installer open the content URI, and NEW_TASK starts
                    // it in its own task.
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
                })
                // This only confirms that the intent was started, not that installation happened.
                status.text = "Handed to the installer"
            } catch (e: Exception) {
                status.text = "Could not open the installer: ${e.message}"
                // The error goes to the status line and also to a toast.
                Toast.makeText(activity, status.text, Toast.LENGTH_LONG).show()
            }
        }
    }
}
