package com.example.mywhisperkeyboard.platform

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * The files uploaded to the user's own storage: lists them and downloads one into the cache.
 *
 * Both calls run off the main thread and call back on it; every failure is a sentence.
 */
class ExchangeBrowser(private val context: Context) {

    data class Item(val id: Long, val name: String, val sizeBytes: Long) {
        /** The size as a person reads it, such as "1.4 MB". */
        val readableSize: String
            get() {
                if (sizeBytes < 1024) return "$sizeBytes B"
                val units = listOf("KB", "MB", "GB")
                var value = sizeBytes / 1024.0
                var unit = 0
                while (value >= 1024 && unit < units.size - 1) {
                    value /= 1024
                    unit++
                }
                return String.format(Locale.US, "%.1f %s", value, units[unit])
            }
    }

    /** What a listing gave: the items, or why there are none. */
    data class Listing(val ok: Boolean, val items: List<Item>, val message: String)

    /** Lists the files at [url]. */
    fun list(apiKey: String, url: String, callback: (Listing) -> Unit) = background(callback) {
        try {
            fetch(apiKey, url).use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) return@background Listing(false, emptyList(), explain(resp.code, body))
                val data = runCatching { JSONObject(body).getJSONArray("data") }.getOrNull()
                    ?: return@background Listing(false, emptyList(), "The server's list could not be read.")
                val items = (0 until data.length()).mapNotNull { i ->
                    val o = data.optJSONObject(i) ?: return@mapNotNull null
                    Item(o.optLong("id", -1), o.optString("name", ""), o.optLong("size", -1))
                        .takeIf { it.id >= 0 && it.name.isNotBlank() }
                }
                Listing(true, items, "${items.size} file(s)")
            }
        } catch (e: Exception) {
            Listing(false, emptyList(), offline(e))
        }
    }

    /**
     * Downloads [item] from [pathTemplate] (its id in place of %d) into the cache; the file is
     * null when the download failed, and the message says why.
     */
    fun download(apiKey: String, item: Item, pathTemplate: String, callback: (File?, String) -> Unit) =
        background({ (file, message): Pair<File?, String> -> callback(file, message) }) {
            val dir = File(context.cacheDir, DIR).apply { mkdirs() }
            val file = File(dir, "build-${item.id}.apk")
            try {
                fetch(apiKey, String.format(Locale.US, pathTemplate, item.id)).use { resp ->
                    if (!resp.isSuccessful) {
                        return@background null to explain(resp.code, resp.body?.string().orEmpty())
                    }
                    val body = resp.body ?: return@background null to "The server sent no file."
                    file.outputStream().use { out -> body.byteStream().copyTo(out) }
                    file to "Downloaded ${item.name}"
                }
            } catch (e: Exception) {
                file.delete()
                null to offline(e)
            }
        }

    private fun fetch(apiKey: String, url: String): Response =
        client.newCall(Request.Builder().url(url).header("X-API-Key", apiKey.trim()).get().build()).execute()

    private fun <T> background(callback: (T) -> Unit, work: () -> T) {
        val main = Handler(Looper.getMainLooper())
        thread(isDaemon = true, name = "ExchangeBrowser") {
            val result = work()
            main.post { callback(result) }
        }
    }

    private fun explain(code: Int, body: String): String {
        val detail = runCatching { JSONObject(body).optString("error") }.getOrNull().orEmpty()
        return when (code) {
            401, 403 -> "The server did not accept the API key. Check it above."
            404 -> "The server has no such file. Check again for updates."
            else -> detail.ifBlank { "The server had a problem ($code)." }
        }
    }

    private fun offline(e: Exception): String = when (e) {
        is SocketTimeoutException -> "The server did not answer in time. Try again."
        is UnknownHostException, is ConnectException -> "Could not reach the server. Check the connection."
        else -> "The transfer failed: ${e.message ?: "unknown error"}"
    }

    private companion object {
        /** The cache folder that res/xml/file_paths.xml shares with the installer. */
        const val DIR = "builds"

        val client: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(2, TimeUnit.MINUTES)
                .followRedirects(false).followSslRedirects(false)
                .build()
        }
    }
}
