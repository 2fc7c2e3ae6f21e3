/*
 * Stand-in for a transmitter's local HTTP API (http://host/api/v1/tx/op): a small server on
 * 127.0.0.1 (the JDK's HttpServer) that answers from a TransmitterStandIn. The app is told the
 * transmitter's host by discovery (announce() answers the app's NSD browse through Robolectric's
 * NsdManager shadow) or by what a test types; a ProxySelector sends only those hosts to this
 * server, so no other address is ever called.
 */
package com.belnefen.lightcontrol.stubs

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

class TxLocalStandIn(val device: TransmitterStandIn = TransmitterStandIn()) {
    /** The name the transmitter goes by on the LAN, and the link-local address its mDNS record gives. */
    val host = "belnefen-tx.local"
    private val announced = InetAddress.getByAddress(host, byteArrayOf(169.toByte(), 254.toByte(), 7, 1))
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    private var previous: ProxySelector? = null

    fun start(): TxLocalStandIn {
        server.createContext("/api/v1/tx/") { exchange ->
            val op = exchange.requestURI.path.substringAfterLast('/')
            val body = exchange.requestBody.readBytes().decodeToString()
            val answer = device.answer(op, if (body.isBlank()) JSONObject() else JSONObject(body), "app_http")
            val bytes = answer.toString().toByteArray()
            val code = if (answer.getBoolean("ok")) 200 else 409
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        val direct = ProxySelector.getDefault()
        previous = direct
        val proxy = Proxy(Proxy.Type.HTTP, server.address)
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> =
                if (uri.host == host || uri.host == announced.hostAddress) listOf(proxy)
                else direct?.select(uri) ?: listOf(Proxy.NO_PROXY)
            override fun connectFailed(uri: URI, address: SocketAddress, error: IOException) = Unit
        })
        return this
    }

    fun stop() {
        ProxySelector.setDefault(previous)
        server.stop(0)
    }

    /**
     * Answers the app's mDNS browse for "_belnefen-tx._tcp.": reports the service to each browse
     * listener, and resolves each pending resolve with port 80 and the TXT keys api, product, id.
     */
    fun announce(context: Context) {
        val nsd = shadowOf(context.getSystemService(NsdManager::class.java))
        val info = NsdServiceInfo().apply { serviceName = "belnefen-tx"; serviceType = "_belnefen-tx._tcp." }
        nsd.getResolveListeners(info)?.forEach { listener ->
            listener.onServiceResolved(NsdServiceInfo().apply {
                serviceName = info.serviceName
                serviceType = info.serviceType
                host = announced
                port = 80
                setAttribute("api", "1")
                setAttribute("product", "XS")
                setAttribute("id", device.deviceId)
            })
        }
        nsd.getDiscoveryListeners("_belnefen-tx._tcp.")?.forEach { it.onServiceFound(info) }
    }
}
