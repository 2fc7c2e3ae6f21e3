/*
 * Stand-in for the phone's HTTP stack on the test host. On a phone, HttpURLConnection is built on
 * OkHttp and sends every method the app uses, PATCH included; the JDK's own refuses PATCH. install()
 * hands http and https URLs to OkHttp the same way, so the app's unchanged client code runs here as
 * it does on a phone.
 */
package com.belnefen.lightcontrol.stubs

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLStreamHandler
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

object HostHttp {
    private var installed = false
    private val client = OkHttpClient()

    fun install() = synchronized(this) {
        if (installed) return
        installed = true
        // The factory is one per JVM; a copy of this class in another Robolectric sandbox may
        // have set it already, and that one serves this sandbox as well.
        try {
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "http" && protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(url: URL) = Connection(url)
                }
            }
        } catch (_: Error) {
        }
    }

    private class Connection(url: URL) : HttpURLConnection(url) {
        private val headers = Headers.Builder()
        private val sent = ByteArrayOutputStream()
        private var response: Response? = null

        override fun setRequestMethod(method: String) { this.method = method }
        override fun setRequestProperty(key: String, value: String) { headers.set(key, value) }
        override fun getOutputStream(): OutputStream = sent
        override fun connect() { answer() }
        override fun getResponseCode(): Int = answer().code
        override fun getInputStream(): InputStream =
            answer().takeIf { it.isSuccessful || it.code < 400 }?.body?.byteStream() ?: throw IOException("HTTP $responseCode")
        override fun getErrorStream(): InputStream? = response?.takeIf { it.code >= 400 }?.body?.byteStream()
        override fun getHeaderField(name: String?): String? = name?.let { answer().header(it) }
        override fun getHeaderFields(): Map<String, List<String>> = answer().headers.toMultimap()
        override fun getContentLengthLong(): Long = answer().header("Content-Length")?.toLongOrNull() ?: -1L
        override fun disconnect() { response?.close() }
        override fun usingProxy() = false

        private fun answer(): Response = response ?: run {
            val body = if (method == "GET" || method == "HEAD") null else sent.toByteArray().toRequestBody()
            val request = Request.Builder().url(url).headers(headers.build()).method(method, body).build()
            client.newBuilder()
                .connectTimeout(connectTimeout.toLong(), TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout.toLong(), TimeUnit.MILLISECONDS)
                .followRedirects(instanceFollowRedirects)
                .build().newCall(request).execute().also { response = it }
        }
    }
}
