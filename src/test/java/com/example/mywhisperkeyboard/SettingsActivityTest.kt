package com.example.mywhisperkeyboard

import android.content.Context
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.example.mywhisperkeyboard.platform.SecureStore
import com.example.mywhisperkeyboard.stubs.AndroidKeyStoreStub
import com.example.mywhisperkeyboard.stubs.StubServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private var server: StubServer? = null
    private val builds by lazy { tmp.newFolder("builds") }
    private val prefs get() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("WhisperIMESettings", Context.MODE_PRIVATE)

    @Before
    fun setUp() = AndroidKeyStoreStub.register()

    @After
    fun tearDown() {
        server?.stop()
    }

    private fun serve(accept: String = "secret", vararg names: String) {
        names.forEachIndexed { i, name -> File(builds, name).writeBytes(ByteArray(1000 + i)) }
        server = StubServer(accept, builds).start()
    }

    @Test
    fun startSavesTheKeySealedAndTheCardReadsIt() {
        serve("secret", "whisperkeyboard-1.0.442-ab12-debug.apk", "whisperkeyboard-1.0.440-cd34-debug.apk")
        val screen = SettingsScreen()
        assertEquals("Version 1.0.441", screen.texts().last { it.startsWith("Version") })
        screen.saveKey("  secret ")
        assertNotEquals("secret", prefs.getString("api_key", null))
        assertEquals("secret", SecureStore.getString(prefs, "api_key"))
        screen.tap()
        assertEquals("Install 1.0.442", screen.action.text.toString())
        assertEquals("whisperkeyboard-1.0.442-ab12-debug.apk  ·  1000 B", screen.status.text.toString())
    }

    @Test
    fun installAsksForThePermissionThenHandsTheCheckedDownloadToTheInstaller() {
        serve("secret", "whisperkeyboard-1.0.442-ab12-dirty-debug.apk")
        val screen = SettingsScreen()
        screen.saveKey("secret")
        screen.tap()
        assert(screen.status.text.endsWith("built from an uncommitted tree"))
        screen.tap()
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", screen.started()?.action)

        shadowOf(screen.activity.packageManager).setCanRequestPackageInstalls(true)
        File(builds, "whisperkeyboard-1.0.442-ab12-dirty-debug.apk").appendBytes(ByteArray(5))
        screen.tap()
        assertEquals("Download was 1005 of 1000 bytes — try again", screen.status.text.toString())
        assertEquals("Install 1.0.442", screen.action.text.toString())
        assertNull(screen.started())

        File(builds, "whisperkeyboard-1.0.442-ab12-dirty-debug.apk").writeBytes(ByteArray(1000))
        screen.tap()
        val intent = screen.started()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content", intent.data?.scheme)
        assertEquals("Handed to the installer", screen.status.text.toString())
    }

    @Test
    fun anOlderBuildIsNotOffered() {
        serve("secret", "whisperkeyboard-1.0.440-cd34-debug.apk", "notes.txt")
        val screen = SettingsScreen()
        screen.saveKey("secret")
        screen.tap()
        assertEquals("Up to date — running 1.0.441 (25e0f930), nothing newer uploaded", screen.status.text.toString())
        assertEquals("Check for updates", screen.action.text.toString())
    }

    @Test
    fun failuresSayWhyOnAManualCheckOnly() {
        val screen = SettingsScreen()
        screen.tap()
        assertEquals("Set your API key above first", screen.status.text.toString())

        serve("another")
        screen.saveKey("secret")
        screen.tap()
        assertEquals("The server did not accept the API key. Check it above.", screen.status.text.toString())

        server?.stop()
        builds.deleteRecursively()
        serve("secret")
        // The automatic check when the card is built stays quiet about the failure.
        Class.forName("com.example.mywhisperkeyboard.AppUpdater\$Card").getDeclaredField("lastAutoCheck")
            .apply { isAccessible = true }.setLong(null, 0L)
        val again = SettingsScreen()
        again.settle()
        assertEquals("Running 1.0.441 (25e0f930) (debug)", again.status.text.toString())
        again.tap()
        assertEquals("The builds folder cannot be read.", again.status.text.toString())
    }
}
