// STAND-IN for the two servers the app calls, which cannot be had here: the model gateway
// (https://gateway.example) and the update server (https://updates.example). One HTTPS server
// on 127.0.0.1:443 answers for both names (stubs/hosts maps them here). It checks X-API-Key
// against the key it was started with, lists and serves the files of a builds folder, lists
// its model lanes with today's budget, and answers chats with a reply computed from the
// conversation. Every answer comes from the request and the server's own state.
package com.example.mywhisperkeyboard.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class StubServer(
    private val apiKey: String,
    /** The folder whose files are the uploaded builds. */
    private val builds: File? = null,
    private val lanes: List<Lane> = emptyList(),
    /** Chats answered per day before the allowance is spent. */
    private val limit: Long = 100,
) {
    data class Lane(val id: String, val model: String, val healthy: Boolean = true)

    private val used = AtomicLong()
    private var server: HttpsServer? = null
    private var pool: ExecutorService? = null

    fun start(): StubServer {
        val password = System.getProperty("stub.password", "changeit").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("stub.keystore")).use { load(it, password) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = pool
            createContext("/") { ex -> ex.use { handle(it) } }
            start()
        }
        this.pool = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
    }

    private fun handle(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("X-API-Key") != apiKey) {
            return json(ex, 401, JSONObject().put("error", "That API key is not known here."))
        }
        val path = ex.requestURI.path.trimEnd('/')
        val download = Regex("/api/builds/(\\d+)/download").matchEntire(path)
        when {
            path == "/api/builds" && ex.requestMethod == "GET" -> listBuilds(ex)
            download != null && ex.requestMethod == "GET" -> sendBuild(ex, download.groupValues[1].toInt())
            path == "/api/llm/models" && ex.requestMethod == "GET" -> models(ex)
            path == "/api/llm/chat" && ex.requestMethod == "POST" -> chat(ex)
            else -> json(ex, 404, JSONObject().put("error", "No route ${ex.requestMethod} $path"))
        }
    }

    /** The builds folder's files by name, numbered from 1; null when it cannot be read. */
    private fun files(): List<File>? = builds?.listFiles()?.filter { it.isFile }?.sortedBy { it.name }

    private fun listBuilds(ex: HttpExchange) {
        val files = files() ?: return json(ex, 500, JSONObject().put("error", "The builds folder cannot be read."))
        val data = JSONArray()
        files.forEachIndexed { i, f -> data.put(JSONObject().put("id", i + 1).put("name", f.name).put("size", f.length())) }
        json(ex, 200, JSONObject().put("data", data))
    }

    private fun sendBuild(ex: HttpExchange, id: Int) {
        val files = files() ?: return json(ex, 500, JSONObject().put("error", "The builds folder cannot be read."))
        val file = files.getOrNull(id - 1) ?: return json(ex, 404, JSONObject().put("error", "No build $id"))
        ex.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
        ex.sendResponseHeaders(200, file.length())
        file.inputStream().use { it.copyTo(ex.responseBody) }
    }

    private fun models(ex: HttpExchange) {
        val data = JSONArray()
        lanes.forEach { data.put(JSONObject().put("id", it.id).put("model", it.model).put("healthy", it.healthy)) }
        val budget = JSONObject().put("used_today", used.get()).put("limit", limit)
        json(ex, 200, JSONObject().put("data", data).put("budget", budget))
    }

    private fun chat(ex: HttpExchange) {
        val request = runCatching { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()
            ?: return json(ex, 400, JSONObject().put("error", "The request is not JSON."))
        val messages = request.optJSONArray("messages") ?: JSONArray()
        val asked = (0 until messages.length()).mapNotNull { messages.optJSONObject(it) }
        val question = asked.lastOrNull { it.optString("role") == "user" }?.optString("content").orEmpty()
        if (question.isBlank()) return json(ex, 400, JSONObject().put("error", "No user message to answer."))
        if (used.get() >= limit) {
            return json(ex, 429, JSONObject().put("error", "Today's allowance of $limit requests is spent."))
        }
        val wanted = request.optString("model", "")
        val lane = if (wanted.isBlank()) lanes.firstOrNull { it.healthy }
        else lanes.firstOrNull { it.healthy && (it.model == wanted || it.id == wanted) }
        if (lane == null) {
            // A gateway with no lane to send to answers as a proxy would: plain text, not JSON.
            ex.sendResponseHeaders(502, 0)
            ex.responseBody.write("Bad gateway: no healthy lane".toByteArray())
            return
        }
        used.incrementAndGet()
        val reply = "${lane.model} read ${asked.size} message(s). You asked: ${question.trim()}".split(" ")
        val max = request.optInt("max_tokens", Int.MAX_VALUE)
        val message = JSONObject().put("role", "assistant").put("content", reply.take(max).joinToString(" "))
        val choice = JSONObject().put("index", 0).put("message", message)
            .put("finish_reason", if (reply.size > max) "length" else "stop")
        ex.responseHeaders.add("X-Gateway-Worker", lane.id)
        ex.responseHeaders.add("X-Gateway-Route", if (ex.requestHeaders.getFirst("X-Fleet-Task") == "deep") "deep" else "quick")
        json(ex, 200, JSONObject().put("model", lane.model).put("choices", JSONArray().put(choice)))
    }

    private fun json(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
