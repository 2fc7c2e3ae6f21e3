package com.belnefen.lightcontrol.data.party

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject
import kotlin.coroutines.resumeWithException

/** 连接代次解释、实时帧交换与 owner 清理的专属层。 */
internal class PartyRealtimeSession(
    private val scope: CoroutineScope,
    private val library: PartyProgramLibrary,
    initial: PartyRealtimeState,
) {
    private val noOp: suspend () -> Unit = {}

    private val sendMutex = Mutex()
    private val pending: MutableMap<String, CancellableContinuation<PartyReply>> = mutableMapOf()

    private var meta: PartyRealtimeState = initial
    private var generation = 0L
    private var socket: WebSocket? = null
    private var program: PartyProgram? = null

    fun open(eventScope: CoroutineScope, connect: (WebSocketListener) -> WebSocket): WebSocket {
        // Each open starts a new generation; events from earlier sockets are dropped once it moves
        // on.
        val captured = ++generation

        // 只有仍属于本次连接代次的 socket 才被视为当前连接。
        fun current(ws: WebSocket): Boolean = captured == generation && ws === socket

        val ordered = PartyOrderedInbox<PartySocketEvent>(eventScope) { event ->
            if (!current(event.socket)) return@PartyOrderedInbox
            when (event) {
                is PartySocketEvent.Message -> {
                    val previous = meta
                    val parsed = withContext(Dispatchers.Default) {
                        PartyWireMessage.parse(event.text, previous)
                    }
                    parsed.state?.let { meta = it }
                }
                is PartySocketEvent.Ended -> lost(event.socket, event.code, event.reason)
            }
        }

        /** WebSocketListener 不跨越暂停点；只做封包和有界入箱，再由身份校验后的协程处理。 */
        val listener = object : WebSocketListener() {
            fun abort(ws: WebSocket, code: Int, reason: String) {
                // Cancelling the inbox stops queued events, and lost() rechecks currency after the
                // launch.
                ordered.cancel()
                eventScope.launch { if (current(ws)) lost(ws, code, reason) }
            }

            fun enqueue(event: PartySocketEvent, bytes: Long = 0L) {
                if (!ordered.offer(event, bytes)) abort(event.socket, 0, "房间消息处理繁忙")
            }

            fun message(webSocket: WebSocket, text: String, arrival: Long) {
                if (text.length > MAX_MESSAGE_BYTES) {
                    abort(webSocket, 4003, "房间消息超出限制")
                    return
                }
                // Budget counts two bytes per UTF-16 char; 1,000 chars reserve 2,000 bytes.
                enqueue(PartySocketEvent.Message(webSocket, text, arrival), text.length * 2L)
            }

            override fun onMessage(webSocket: WebSocket, text: String) =
                message(webSocket, text, System.currentTimeMillis())

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                val arrival = System.currentTimeMillis()
                message(webSocket, bytes.utf8(), arrival)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) =
                enqueue(PartySocketEvent.Ended(webSocket, code, reason))

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
                enqueue(PartySocketEvent.Ended(webSocket, code, reason))

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = enqueue(
                PartySocketEvent.Ended(
                    webSocket,
                    if (response?.code == 401 || response?.code == 403) 4003 else 0,
                    "",
                ),
            )
        }

        val ws = connect(listener)
        // Until this assignment, current() rejects every event from ws.
        socket = ws
        return ws
    }

    fun lost(ws: WebSocket, code: Int, reason: String) {
        if (ws !== socket) return
        socket = null
        // Bumping the generation here makes later events from this same socket fail current(),
        // even though the object matches.
        generation++
        val waiting = pending.values.toList()
        pending.clear()
        waiting.forEach { it.resumeWithException(IllegalStateException(reason)) }
    }

    suspend fun exchange(channel: WebSocket, type: String, id: String, fields: JSONObject): PartyReply {
        // 发送锁可能已在续体内释放；locked 记录外层是否仍需解锁。
        var locked = false
        try {
            val reply = run {
                val encoded = withContext(Dispatchers.Default) { PartyWireMessage.encode(type, id, fields) }
                sendMutex.lock()
                locked = true
                withPartyWsTimeout {
                    suspendCancellableCoroutine<PartyReply> { continuation ->
                        if (!continuation.isActive) {
                            locked = false
                            sendMutex.unlock()
                        } else {
                            // The continuation is registered before sending, so a reply arriving
                            // right after the send can find it by id.
                            pending[id] = continuation
                            continuation.invokeOnCancellation { scope.launch { pending.remove(id) } }
                            try {
                                if (!channel.send(encoded.second)) throw IllegalStateException("房间连接尚未恢复")
                            } catch (e: Exception) {
                                pending.remove(id)
                                continuation.resumeWithException(e)
                            } finally {
                                locked = false
                                // The lock covers only the send, so other callers can send while
                                // this one waits for its reply.
                                sendMutex.unlock()
                            }
                        }
                    }
                }
            }
            return reply
        } finally {
            // Unlocks only if the suspend block never reached its own unlock, so the mutex is
            // released exactly once.
            if (locked) sendMutex.unlock()
        }
    }

    /** 只有当前 socket 才有资格因作品不可用而退出共享房间。 */
    fun prepareFile(target: PartyRealtimeState, ws: WebSocket, captured: Long) {
        scope.launch {
            val loaded = withContext(Dispatchers.IO) { library.cached(target.programId) }
            if (loaded == null) {
                // Only a socket still in the captured generation may be dropped.
                if (captured == generation && ws === socket) lost(ws, 0, "导入作品不可用")
                return@launch
            }
            program = loaded
        }
    }

    companion object {
        /**
         * 3 × 1024 × 1024.
         */
        private const val MAX_MESSAGE_BYTES = 3145728
    }
}
