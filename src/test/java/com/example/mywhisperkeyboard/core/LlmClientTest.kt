/*
 * Runs LlmClient against a StubServer gateway, with the API key sealed in SecureStore and read
 * back through the lambda the client is given. Each test that starts a server leaves it in
 * `server`, and tearDown stops it. The first test follows fleet, ask and chat through a limit of
 * two counted requests. The second maps each kind of failure to the sentence the user sees. The
 * rest call answerOf, clean and the prompt builders directly.
 */
package com.example.mywhisperkeyboard.core

import android.content.Context
import com.example.mywhisperkeyboard.core.LlmClient.Message
import com.example.mywhisperkeyboard.platform.SecureStore
import com.example.mywhisperkeyboard.stubs.AndroidKeyStoreStub
import com.example.mywhisperkeyboard.stubs.StubServer
import com.example.mywhisperkeyboard.stubs.StubServer.Lane
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LlmClientTest {
    /**
     * The third lane is unhealthy, so it shows up in fleet.lanes but not in fleet.healthy.
     */
    private val lanes = listOf(Lane("w1", "small"), Lane("w2", "large"), Lane("w3", "spare", healthy = false))
    /**
     * Stays null in tests that never start a server, so tearDown then has nothing to stop.
     */
    private var server: StubServer? = null

    @After
    fun tearDown() {
        server?.stop()
    }

    /** The client as the app builds it: the key read from SecureStore on every call. */
    private fun client(key: String): LlmClient {
        // Registered before SecureStore.putString so that sealing the key has a key store to use.
        AndroidKeyStoreStub.register()
        // Uses the same preferences file name as the app's settings.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("WhisperIMESettings", Context.MODE_PRIVATE)
        SecureStore.putString(prefs, "api_key", key)
        return LlmClient { SecureStore.getString(prefs, "api_key") }
    }

    /**
     * Returns the failure's message, or null on success, so assertions compare the exact sentence
     * shown to the user.
     */
    private fun failure(r: Result<*>) = r.exceptionOrNull()?.message

    @Test
    fun asksAndChatsThroughTheGatewayWithinItsBudget() {
        // The server accepts only the key "secret" and allows two counted requests.
        server = StubServer("secret", lanes = lanes, limit = 2).start()
        val llm = client("secret")
        val fleet = llm.fleet().getOrThrow()
        // The client's Lane list mirrors the server's lanes in order, and it includes the
        // unhealthy one.
        assertEquals(lanes.map { LlmClient.Lane(it.id, it.model, it.healthy) }, fleet.lanes)
        assertEquals(listOf("w1", "w2"), fleet.healthy.map { it.id })
        // Still 2 after the fleet call, so fleet is not charged against the allowance.
        assertEquals(2, fleet.remaining)

        val answer = llm.ask("What is the capital of France?").getOrThrow()
        // The quick ask went to lane w1, which runs model "small", and it sent a single message.
        assertEquals(LlmClient.Answer("small read 1 message(s). You asked: What is the capital of France?", "w1", "quick"), answer)
        assertEquals(1, llm.fleet().getOrThrow().remaining)

        val talk = listOf(Message("user", "a".repeat(10)), Message("assistant", "b".repeat(30)),
            Message("user", "c".repeat(30)), Message("user", "last question"))
        // The messages are 10, 30, 30 and 13 characters long, 83 in all. Dropping the 30-character
        // assistant message leaves 53, which fits the budget of 60.
        val trimmed = Conversation.trimmed(talk, budgetChars = 60)
        assertEquals(listOf(talk[0], talk[2], talk[3]), trimmed)
        // Asking for model "large" routes the request to lane w2. With maxTokens = 3 the reply
        // comes back marked truncated.
        val deep = llm.chat(trimmed, model = "large", maxTokens = 3, deep = true).getOrThrow()
        assertEquals(LlmClient.Answer("large read 3", "w2", "deep", truncated = true), deep)

        // The third counted request (ask, chat, ask) goes past the limit of 2.
        assertEquals("Today's allowance of 2 requests is spent.", failure(llm.ask("again")))
    }

    @Test
    fun everyFailureIsASentence() {
        // No server is running yet, so the blank prompt is rejected before anything is sent.
        assertEquals("Nothing to send", failure(client("secret").ask("  ")))
        // A key of only whitespace counts as no key.
        assertEquals("No API key. Add one in Settings.", failure(client(" ").fleet()))
        server = StubServer("secret", lanes = listOf(Lane("w3", "spare", healthy = false))).start()
        assertEquals("That key was not accepted. Check it in Settings.", failure(client("wrong").fleet()))
        // The gateway answers plain text when no lane is healthy.
        assertEquals("The server had a problem (502).", failure(client("secret").ask("hello")))
        // Once the server is stopped, a connection failure becomes its own sentence.
        server?.stop()
        assertEquals("Could not reach the server. Check the connection.", failure(client("secret").fleet()))
    }

    @Test
    fun answerOfReadsEachForm() {
        // The content is trimmed, and finish_reason "length" sets the truncated flag.
        assertEquals(LlmClient.Companion.Read("hi", true, null),
            LlmClient.answerOf("""{"choices":[{"message":{"content":" hi "},"finish_reason":"length"}]}"""))
        // The text parts of an array content are joined, and the bare number 3 is skipped.
        assertEquals("ab", LlmClient.answerOf("""{"choices":[{"message":{"content":[{"text":"a"},3,{"text":"b"}]}}]}""").text)
        assertEquals("done", LlmClient.answerOf("""{"choices":[{"text":"done"}]}""").text)
        // A top-level error object gives its message as the error, with empty text.
        assertEquals(LlmClient.Companion.Read("", false, "boom"), LlmClient.answerOf("""{"error":{"message":"boom"}}"""))
        // A JSON null error reads as no error, not as the string "null".
        assertEquals(null, LlmClient.answerOf("""{"error":null,"choices":[]}""").error)
        // A body that is not JSON is returned trimmed, as plain text.
        assertEquals(LlmClient.Companion.Read("plain", false, null), LlmClient.answerOf(" plain "))
    }

    @Test
    fun cleanTidiesWhatCameBack() {
        // In one pass: the think block, the code fence, the lead-in line and the wrapping quotes
        // are removed, &amp; is decoded and <br> becomes a newline.
        assertEquals("Hello &\nworld", LlmClient.clean("<think>why</think>```text\nHere is the revised text:\n\n\"Hello &amp;<br>world\"\n```"))
        // Quotes at both ends are kept when more quotes sit inside, since they do not wrap the
        // whole text.
        assertEquals("\"a\" and \"b\"", LlmClient.clean("\"a\" and \"b\""))
        assertEquals("quoted", LlmClient.clean("“quoted”"))
        assertEquals("Note:\n\nbody", LlmClient.clean("Note:\n\nbody"))
        // A fence with no newline after it leaves nothing.
        assertEquals("", LlmClient.clean("```no newline"))
    }

    @Test
    fun promptsCarryTheirTextAndRules() {
        assertTrue(LlmClient.summarise("TEXT").endsWith("not in it.\n\nTEXT"))
        val tidyRefine = LlmClient.refine(" PROJECT ", " TEXT ")
        // refine trims both arguments before placing each under its heading.
        assertTrue(tidyRefine.contains("THE PROJECT\nPROJECT\n\n") && tidyRefine.endsWith("THE TEXT\nTEXT"))
        assertTrue(tidyRefine.contains("do not add new ones"))
        // The "HOW MUCH" section and rule 8 appear only when enrich is true.
        assertFalse(tidyRefine.contains("HOW MUCH"))
        assertTrue(LlmClient.refine("P", "T", enrich = true).contains("8. The meaning, the points and their order."))
        assertTrue(LlmClient.tidy("T").contains("DO NOT REPAIR MISHEARINGS") && LlmClient.tidy(" T").endsWith("\nT"))
        assertTrue(LlmClient.polish("T").contains("teh, recieve") && LlmClient.polish("T").endsWith("THE TEXT\nT"))
        assertTrue(LlmClient.aboutSelection("S").endsWith("THE SELECTION\nS"))
        assertTrue(LlmClient.summarisePage(" H ", " B ").endsWith("THE PAGE\nH\n\nB"))
        assertTrue(LlmClient.answer("Q?").let { it.contains("Lead with the answer") && it.endsWith("THE QUESTION\nQ?") })
        assertTrue(LlmClient.followUp("F").endsWith("THE FOLLOW-UP\nF"))
    }
}
