/*
 * Streams party light-sync server-sent events on a background daemon thread and reports them to a
 * listener. open checks the stored token, returns a handle at once, and the thread connects with
 * that token, calls onOpen and hands lines to readEvents until the stream ends or the handle is
 * closed. Auth-related error responses clear the token store and fire onSessionInvalid, and each
 * exit from the thread closes the handle and calls onClosed.
 */
package com.belnefen.lightcontrol.data.party

import com.belnefen.lightcontrol.auth.AuthTokenStore
import com.belnefen.lightcontrol.network.ApiEndpoint
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL

class PartyLightSyncStreamClient(
    private val tokenStore: AuthTokenStore,
    private val onSessionInvalid: (() -> Unit)? = null,
) {
    fun open(
        endpoint: ApiEndpoint,
        expectedToken: String,
        listener: PartyLightSyncStreamListener,
    ): PartyLightSyncStreamHandle {
        val token = tokenStore.currentToken()
        // A blank or mismatched token fails at once: onError and onClosed run on the caller's
        // thread, and the returned handle is already closed.
        if (token.isNullOrBlank() || token != expectedToken) {
            listener.onError("invalid_session", "Party light-sync stream requires a logged-in room session.")
            listener.onClosed()
            return PartyLightSyncStreamHandle.closed()
        }

        val handle = PartyLightSyncStreamHandle()
        val thread = Thread {
            var connection: HttpURLConnection? = null
            try {
                connection = (URL(endpoint.url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 12_000
                    // A stream idle for longer than the read timeout throws, which is reported as
                    // network_error.
                    readTimeout = 65_000
                    setRequestProperty("Accept", "text/event-stream")
                    setRequestProperty("Cache-Control", "no-cache")
                    setRequestProperty("Authorization", "Bearer $token")
                }

                val status = connection.responseCode
                if (status !in 200..299) {
                    val body = connection.errorStream
                        ?.bufferedReader(Charsets.UTF_8)
                        ?.use { it.readText() }
                        .orEmpty()
                    val code = inferErrorCode(body)
                    // Only these three codes mean a dead session; wrong_password and http_error
                    // leave the stored token alone.
                    if (code == "not_logged_in" || code == "invalid_session" || code == "session_expired") {
                        // Clearing only while the store still holds this stream's token keeps a
                        // newer login intact, and the lock makes the check and clear one step.
                        synchronized(tokenStore) {
                            if (tokenStore.currentToken() == token) {
                                tokenStore.clear()
                                onSessionInvalid?.invoke()
                            }
                        }
                    }
                    listener.onError(code, body.ifBlank { "HTTP $status" })
                    return@Thread
                }

                listener.onOpen()
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                    readEvents(reader, handle, listener)
                }
            } catch (error: Exception) {
                // An exception raised after the handle was closed is not reported.
                if (!handle.isClosed()) {
                    listener.onError("network_error", error.message ?: "Party SSE stream failed.")
                }
            } finally {
                // The finally block runs after success, HTTP error and exception alike.
                connection?.disconnect()
                handle.close()
                listener.onClosed()
            }
        }
        thread.name = "BelnefenPartyLightSyncStream"
        thread.isDaemon = true
        thread.start()
        return handle
    }

    // Parses server-sent events; a blank line ends the current event.
    private fun readEvents(
        reader: BufferedReader,
        handle: PartyLightSyncStreamHandle,
        listener: PartyLightSyncStreamListener,
    ) {
        var eventName: String? = null
        val data = mutableListOf<String>()

        fun emitEvent() {
            if (data.isEmpty()) {
                eventName = null
                return
            }
            val eventPayload = data.joinToString(separator = "\n")
            // Several data lines join with newlines, so data: a then data: b gives a\nb, and a
            // blank event name becomes null.
            listener.onEvent(PartyServerSentEvent(eventName?.trim()?.takeIf { it.isNotEmpty() }, eventPayload))
            eventName = null
            data.clear()
        }

        // The closed flag is checked only between lines, so a close takes effect once the next
        // line arrives or the read times out.
        while (!handle.isClosed()) {
            val line = reader.readLine()?.trimEnd('\r', '\n') ?: break
            when {
                line.isEmpty() -> emitEvent()
                line.startsWith(":") -> Unit
                line.startsWith("event:") -> eventName = line.removePrefix("event:").trim()
                // Other field names are ignored, and data values are trimmed on both sides.
                line.startsWith("data:") -> data.add(line.removePrefix("data:").trim())
            }
        }
        // Emits a last event that had no closing blank line.
        emitEvent()
    }

    private fun inferErrorCode(body: String): String {
        val known = listOf("invalid_session", "not_logged_in", "session_expired", "wrong_password")
        // Returns the first known code found in the body, ignoring case, so SESSION_EXPIRED yields
        // session_expired; otherwise http_error.
        return known.firstOrNull { body.contains(it, ignoreCase = true) } ?: "http_error"
    }
}
