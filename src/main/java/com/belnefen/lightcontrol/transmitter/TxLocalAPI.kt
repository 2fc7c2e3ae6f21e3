/*
 * Sends one JSON request to a transmitter's local HTTP API and returns the unwrapped reply data.
 * send opens a connection to the host that TxAddress derives, and stores it in active so cancel
 * can disconnect it from another thread. For POST ops it writes a JSON body, then reads at most
 * 65536 bytes under an overall deadline. The reply is decoded as strict UTF-8 JSON and passed to
 * txUnwrap before the HTTP status is checked.
 */
package com.belnefen.lightcontrol.transmitter

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import org.json.JSONObject

class TxLocalAPI(input: String) {
    val host = TxAddress.host(input)
    @Volatile private var active: HttpURLConnection? = null

    fun cancel() { active?.disconnect() }

    fun send(op: String, params: JSONObject = JSONObject()): JSONObject {
        require(op in setOf("state", "control", "stop", "settings", "profile"))
        val url = URL("http://$host/api/v1/tx/$op")
        val c = (url.openConnection() as HttpURLConnection).also { active = it }
        // A 10 s limit across the whole read loop, checked between reads; the 5 s timeouts apply
        // to each connect or read separately.
        val deadline = System.nanoTime() + 10_000_000_000L
        try {
            c.connectTimeout = 5_000
            c.readTimeout = 5_000
            c.instanceFollowRedirects = false
            c.useCaches = false
            c.requestMethod = if (op == "state") "GET" else "POST"
            c.setRequestProperty("Accept", "application/json")
            c.setRequestProperty("Content-Type", "application/json")
            c.setRequestProperty("Cache-Control", "no-store")
            if (op != "state") {
                val body = params.toString().toByteArray()
                require(body.size <= 4096)
                c.doOutput = true
                c.setFixedLengthStreamingMode(body.size)
                c.outputStream.use { it.write(body) }
            }
            val code = c.responseCode
            // Redirects are not followed, so any 3xx reply ends the request here.
            if (code in 300..399) throw IllegalArgumentException("发射器返回了不允许的地址跳转")
            if (c.contentLengthLong > 65536) throw IllegalArgumentException("发射器响应过大")
            val stream = (if (code in 200..299) c.inputStream else c.errorStream)
                ?: throw IllegalArgumentException("发射器没有返回数据")
            val out = ByteArrayOutputStream()
            val buf = ByteArray(4096)
            stream.use {
                while (true) {
                    if (Thread.currentThread().isInterrupted) throw InterruptedException()
                    if (System.nanoTime() >= deadline) error("发射器响应超时")
                    val n = it.read(buf); if (n < 0) break
                    // Enforces the 65536-byte cap even when Content-Length is missing or smaller
                    // than the real body.
                    require(out.size() + n <= 65536)
                    out.write(buf, 0, n)
                }
            }
            val j = JSONObject(
                Charsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(out.toByteArray())).toString()
            )
            val data = txUnwrap(j)
            if (code !in 200..299) throw IllegalArgumentException("发射器请求失败 ($code)")
            return data
        } finally {
            // Clears active only if it still holds this call's connection, so a newer concurrent
            // send stays cancellable.
            if (active === c) active = null
            c.disconnect()
        }
    }
}
