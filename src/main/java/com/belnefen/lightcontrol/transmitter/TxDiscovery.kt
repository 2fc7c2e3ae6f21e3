/*
 * Browses the local network over NSD for "_belnefen-tx._tcp." services and publishes accepted
 * transmitters through devices and a status text through message. Discovery callbacks are posted
 * to the main looper. There, new service names (at most 64) are queued and resolved one at a time.
 * A resolved service is kept if it is still tracked, uses port 80, advertises api "1", a known
 * product and a non-blank id. generation works as a session token: stop raises it, so every posted
 * callback from an older session does nothing.
 */
package com.belnefen.lightcontrol.transmitter

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import java.util.ArrayDeque
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Android NSD browser that stays idle until discovery is started. */
class TxDiscovery(context: Context) {
    private val manager = context.getSystemService(NsdManager::class.java)
    /**
     * Each NSD callback body is posted here, so queue, found, resolving and state change on the
     * main thread, provided start and stop are called there too.
     */
    private val main = Handler(Looper.getMainLooper())
    private val state = MutableStateFlow<List<TxLocalDevice>>(emptyList())
    val devices = state.asStateFlow()
    private val messageState = MutableStateFlow("尚未搜索局域网")
    val message = messageState.asStateFlow()
    private var listener: NsdManager.DiscoveryListener? = null
    /**
     * Each callback captures the value current at start. For example, start captures 1; a later
     * start raises it to 2, so the old callbacks compare 1 with 2 and return.
     */
    private var generation = 0L
    private val queue = ArrayDeque<NsdServiceInfo>()
    /**
     * Names seen this session: used to drop duplicate finds, enforce the 64 cap and reject resolve
     * results for names lost meanwhile.
     */
    private val found = mutableSetOf<String>()
    /**
     * True while one resolveService call is pending; resolveNext waits for it to clear, so
     * requests never overlap.
     */
    private var resolving = false

    /** Starts one bounded mDNS session. A second call first cancels all old work. */
    fun start() {
        // Stopping first unregisters the previous listener and retires its generation before the
        // token is captured.
        stop()
        val token = generation
        state.value = emptyList()
        messageState.value = "正在搜索同一 Wi-Fi 下的发射器…"
        val callback = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(type: String) = Unit
            override fun onDiscoveryStopped(type: String) = Unit
            override fun onStartDiscoveryFailed(type: String, errorCode: Int) {
                main.post {
                    if (token == generation) {
                        messageState.value = "局域网搜索未启动，请检查 Wi-Fi"
                        // stop raises generation, so any further callbacks from this failed
                        // listener are ignored.
                        stop()
                    }
                }
            }

            override fun onStopDiscoveryFailed(type: String, errorCode: Int) = Unit
            override fun onServiceFound(info: NsdServiceInfo) {
                main.post {
                    // add returns false for a name already seen, so duplicate announcements are
                    // not queued twice.
                    if (token != generation || found.size >= 64 || !found.add(info.serviceName)) return@post
                    queue += info
                    resolveNext(token)
                }
            }

            override fun onServiceLost(info: NsdServiceInfo) {
                main.post {
                    if (token != generation) return@post
                    // Forgetting the name lets a later find queue it again and makes a pending
                    // resolve for it fail the contains check.
                    found -= info.serviceName
                    queue.removeAll { it.serviceName == info.serviceName }
                    state.value = state.value.filterNot { it.id == info.serviceName }
                }
            }
        }
        listener = callback
        // A missing NsdManager fails requireNotNull and is handled like a throwing
        // discoverServices call; listener is stored first so stop can try to unregister it.
        runCatching { requireNotNull(manager).discoverServices("_belnefen-tx._tcp.", NsdManager.PROTOCOL_DNS_SD, callback) }
            .onFailure {
                messageState.value = "局域网搜索不可用"
                stop()
            }
    }

    private fun resolveNext(token: Long) {
        if (token != generation || resolving || queue.isEmpty()) return
        resolving = true
        val info = queue.removeFirst()
        manager?.resolveService(
            info,
            object : NsdManager.ResolveListener {
                override fun onServiceResolved(service: NsdServiceInfo) {
                    main.post {
                        if (token == generation) {
                            // Any failed requirement silently leaves the service out; resolving is
                            // still cleared below, so the queue keeps moving.
                            runCatching {
                                require(found.contains(service.serviceName))
                                require(
                                    service.port == 80 &&
                                        service.attribute("api") == "1" &&
                                        TxProducts.profiles.containsKey(service.attribute("product"))
                                )
                                val id = requireNotNull(service.attribute("id"))
                                require(id.isNotBlank())
                                val host = TxAddress.host(requireNotNull(service.host?.hostAddress))
                                val device = TxLocalDevice(service.serviceName, service.serviceName, host, id)
                                // Any entry with the same id is replaced, and the list is
                                // re-sorted by name after each addition.
                                state.value = (state.value.filterNot { it.id == device.id } + device)
                                    .sortedBy { it.name }
                                messageState.value = "发现 ${state.value.size} 台局域网发射器"
                            }
                            resolving = false
                            resolveNext(token)
                        }
                    }
                }

                override fun onResolveFailed(service: NsdServiceInfo, error: Int) {
                    main.post {
                        if (token == generation) {
                            resolving = false
                            // Only the message changes here; remaining queued services are still
                            // resolved.
                            messageState.value = "发现设备，但地址解析失败；可手动输入地址"
                            resolveNext(token)
                        }
                    }
                }
            }
        )
    }

    /** Cancels callbacks and prevents every late resolve result from being observed. */
    fun stop() {
        // Raising generation first makes callbacks already posted compare against the new value.
        // The published device list and message are left as they are; start clears the list.
        generation += 1
        // Exceptions from unregistering are swallowed so the remaining state is still cleared.
        listener?.let { runCatching { manager?.stopServiceDiscovery(it) } }
        listener = null
        queue.clear()
        found.clear()
        resolving = false
    }

    /**
     * TXT values are decoded as UTF-8; an absent key gives null.
     */
    private fun NsdServiceInfo.attribute(key: String): String? = attributes[key]?.toString(Charsets.UTF_8)
}
