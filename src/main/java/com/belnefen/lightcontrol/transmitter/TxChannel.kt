/*
 * Runs one command exchange at a time over a write callback that allows a single write in flight.
 * request or stop turns a command into frames on the queued list, and pump sends them one by one,
 * tracked by pending and its token. written clears pending and calls pump again. notified checks
 * each response frame, feeds it to the operation's assembler and queues an acknowledgement. After
 * the final acknowledgement is confirmed written, the gate hands back the assembled data and the
 * result callback runs. Any failure goes through abort, which closes the channel and reports the
 * error to fault.
 */
package com.belnefen.lightcontrol.transmitter

import java.util.ArrayDeque

class TxChannel(
    private val maximumWriteLength: Int,
    private val write: (Long, ByteArray) -> Boolean,
    private val fault: (Exception) -> Unit
) {
    private data class Operation(
        val id: Int,
        val generation: Long,
        val assembler: TxResponseAssembler,
        val result: (Result<ByteArray>) -> Unit
    )
    private data class Write(
        val token: Long,
        val id: Int,
        val bytes: ByteArray,
        val finalAcknowledgement: Boolean = false
    )

    /**
     * Starts at 1 and is capped at 0xFFFF by begin, so each channel can run only a limited number
     * of commands.
     */
    private var nextID = 1
    private var active: Operation? = null
    private var nextToken = 1L
    private var pending: Write? = null
    private val queued = ArrayDeque<Write>()
    private val gate = TxCompletionGate()
    private var closed = false
    /**
     * Increased by every begin, so the gate ignores data recorded for an earlier operation that
     * had the same id.
     */
    private var generation = 0L

    val activeID: Int? get() = active?.id

    fun request(json: ByteArray, result: (Result<ByteArray>) -> Unit): Int {
        check(!closed && active == null) { "上一条发射器命令尚未完成" }
        val frames = TxFrame.request(json, nextID, maximumWriteLength)
        val id = begin(result)
        for (frame in frames) queued.add(Write(nextToken++, id, frame.bytes()))
        pump()
        return id
    }

    fun stop(result: (Result<ByteArray>) -> Unit): Int {
        // Allowed while a command is active. The pending write is left in place, so the stop frame
        // is sent after it.
        check(!closed && nextID <= 0xFFFF) { "请重新连接发射器" }
        val previous = active
        active = null
        queued.clear()
        gate.clear()
        val id = begin(result)
        // Flag 1 marks the stop frame.
        queued.add(Write(nextToken++, id, TxFrame(id, 0, 0, 1).bytes()))
        // The replaced command fails only after the new operation is installed, so its callback
        // sees the stop already active.
        previous?.result?.invoke(
            Result.failure(TxRemoteError("superseded", "命令已被停止请求取代"))
        )
        pump()
        return id
    }

    private fun begin(result: (Result<ByteArray>) -> Unit): Int {
        check(!closed && nextID <= 0xFFFF) { "本次连接序号已用尽，请重新连接发射器" }
        val id = nextID++
        generation += 1
        gate.begin(id, generation)
        active = Operation(id, generation, TxResponseAssembler(id), result)
        return id
    }

    fun notified(bytes: ByteArray) {
        if (closed) return
        try {
            val frame = TxFrame.decode(bytes)
            val operation = active ?: return
            if (frame.id != operation.id) return
            // Flag 128 marks a response frame, flag 0 a request frame.
            check(frame.flag == 128) { "发射器响应帧类型错误" }
            // A response is rejected if any of this operation's request frames (flag 0) are still
            // waiting to be written.
            check(queued.none {
                it.id == operation.id && TxFrame.decode(it.bytes).flag == 0
            }) { "发射器过早返回命令响应" }
            val receipt = operation.assembler.receive(bytes)
            receipt.complete?.let { gate.record(operation.id, operation.generation, it) }
            val matchesPending = pending?.bytes?.contentEquals(receipt.acknowledgement) == true
            // An acknowledgement whose bytes are already pending or queued is not added again, so
            // a repeated notification causes no second write.
            if (!matchesPending && queued.none { it.bytes.contentEquals(receipt.acknowledgement) }) {
                // Caps the queue at four writes. A fifth aborts the channel.
                check(queued.size < 4) { "发射器响应超过在途限制" }
                queued.add(Write(
                    nextToken++,
                    operation.id,
                    receipt.acknowledgement,
                    receipt.complete != null
                ))
                pump()
            }
        } catch (exception: Exception) {
            abort(exception)
        }
    }

    fun written(token: Long, success: Boolean) {
        if (closed) return
        val completed = pending ?: return
        // A completion for an older token is ignored.
        if (completed.token != token) return
        pending = null
        if (!success) {
            abort(IllegalStateException("发射器写入未确认，请重新连接"))
            return
        }
        active?.let { operation ->
            if (completed.finalAcknowledgement && completed.id == operation.id) {
                // The result is delivered only after the final acknowledgement write succeeds and
                // the gate holds data for the same id and generation.
                gate.acknowledge(operation.id, operation.generation)?.let { data ->
                    active = null
                    queued.clear()
                    operation.result(Result.success(data))
                }
            }
        }
        pump()
    }

    fun timedOut(requestID: Int) {
        if (active?.id == requestID) {
            abort(IllegalStateException("发射器响应超时，请重新连接"))
        }
    }

    fun writeTimedOut(token: Long) {
        if (pending?.token == token) {
            abort(IllegalStateException("发射器写入超时，请重新连接"))
        }
    }

    fun close(error: Exception = IllegalStateException("发射器连接已结束")) {
        if (closed) return
        closed = true
        val current = active
        active = null
        pending = null
        queued.clear()
        gate.clear()
        current?.result?.invoke(Result.failure(error))
    }

    /**
     * The closed check means close and fault run at most once. fault is called after the channel
     * is already closed.
     */
    private fun abort(error: Exception) {
        if (closed) return
        close(error)
        fault(error)
    }

    private fun pump() {
        if (closed || pending != null || queued.isEmpty()) return
        val next = queued.removeFirst()
        pending = next
        // Both a thrown exception and a false return from write abort the channel.
        if (!runCatching { write(next.token, next.bytes) }.getOrDefault(false)) {
            abort(IllegalStateException("发射器写入无法启动"))
        }
    }
}
