package com.example.mywhisperkeyboard

import android.content.Intent
import com.example.mywhisperkeyboard.stubs.AndroidKeyStoreStub
import com.example.mywhisperkeyboard.stubs.StubServer
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric: `builds=DIR [key=KEY] [accept=KEY] [taps=N]` (see README).
 * The stand-in update server serves DIR and accepts `accept` (by default the typed key).
 * Not a test: it asserts nothing and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun run() {
        val args = System.getProperty("launch.args").orEmpty().split(' ').filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        val key = args["key"].orEmpty()
        val server = StubServer(args["accept"] ?: key, args["builds"]?.let(::File)).start()
        AndroidKeyStoreStub.register()
        try {
            val screen = SettingsScreen()
            show("started", screen)
            if (key.isNotEmpty()) {
                screen.saveKey(key)
                show("typed the key and tapped Save", screen)
            }
            repeat(args["taps"]?.toIntOrNull() ?: 0) { n ->
                screen.tap()
                val asked = show("tap ${n + 1} on the card's button", screen)
                if (asked.any { it.action == "android.settings.MANAGE_UNKNOWN_APP_SOURCES" }) {
                    shadowOf(screen.activity.packageManager).setCanRequestPackageInstalls(true)
                    screen.tap()
                    show("(system) allowed installs from this app; tapped again as the card asks", screen)
                }
            }
        } finally {
            server.stop()
        }
    }

    /** Prints the screen and the activities the app started since the last step, and returns those. */
    private fun show(step: String, screen: SettingsScreen): List<Intent> {
        println("== $step")
        screen.texts().forEach { println("   | $it") }
        return generateSequence { screen.started() }.toList().onEach { println("   started: ${describe(it)}") }
    }

    private fun describe(intent: Intent) =
        "action=${intent.action} data=${intent.data} type=${intent.type} flags=0x${Integer.toHexString(intent.flags)}"

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("launch.args", args.joinToString(" "))
            val result = JUnitCore().run(Launch::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
