package com.example.mywhisperkeyboard.core

/**
 * Facts about the gateway's HTTP answers that the clients share.
 */
object ApiEndpoints {

    /** The 3xx statuses that send the client elsewhere instead of answering. */
    private val REDIRECTS = setOf(300, 301, 302, 303, 307, 308)

    /** Whether [code] is a redirect status. */
    fun isRedirect(code: Int): Boolean = code in REDIRECTS
}
