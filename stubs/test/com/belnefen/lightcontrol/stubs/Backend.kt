/*
 * Stand-in for the app's backend, which can't be had here: one small in-process HTTP server on
 * 127.0.0.1 (okhttp's MockWebServer) for the business API, the protocol API, app updates, tutorial
 * media, the firmware catalog, studio samples and the party channel. It keeps its state in memory
 * and answers each request from what was sent. Each area registers its routes in a file of its own
 * beside this one. start() points the app's one server setting (the system property
 * belnefen.server, read by network/ApiConfig) at it.
 */
package com.belnefen.lightcontrol.stubs

import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class Backend {
    /** One request as a route sees it: the path's captured groups, query and JSON body. */
    class Call(val request: RecordedRequest, val groups: List<String>) {
        val body: String = request.body.readUtf8()
        val json: JSONObject get() = if (body.isBlank()) JSONObject() else JSONObject(body)
        val token: String? = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        fun query(name: String): String? = request.requestUrl?.queryParameter(name)
    }

    private class Route(val method: String, val path: Regex, val answer: (Call) -> MockResponse)

    private val routes = mutableListOf<Route>()
    val server = MockWebServer()
    val url: String get() = server.url("/").toString().trimEnd('/')
    val received = mutableListOf<RecordedRequest>()

    init {
        // Each area's routes, from the files beside this one.
        accountRoutes()
        partyRoutes()
        updateRoutes()
        studioRoutes()
        contentRoutes()
        ydpRoutes()
    }

    /** Adds a route; path is a regex over the URL's path, its groups handed to the answer. */
    fun route(method: String, path: String, answer: (Call) -> MockResponse) {
        routes += Route(method, Regex(path), answer)
    }

    fun start(): Backend {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                synchronized(received) { received += request }
                val path = request.requestUrl?.encodedPath ?: "/"
                for (route in routes) {
                    if (route.method != request.method) continue
                    val match = route.path.matchEntire(path) ?: continue
                    return synchronized(this@Backend) { route.answer(Call(request, match.groupValues.drop(1))) }
                }
                return error(404, "NOT_FOUND", "no route for ${request.method} $path")
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("belnefen.server", url)
        return this
    }

    fun stop() {
        System.clearProperty("belnefen.server")
        server.shutdown()
    }

    companion object {
        fun json(body: Any?, code: Int = 200): MockResponse =
            MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

        /** The API's envelope: {"ok":true,"data":...}. */
        fun ok(data: Any? = JSONObject.NULL): MockResponse = json(JSONObject().put("ok", true).put("data", data))

        fun error(code: Int, errorCode: String, message: String): MockResponse = json(
            JSONObject().put("ok", false).put("error", JSONObject().put("code", errorCode).put("message", message)),
            code,
        )
    }
}
