/*
 * Serializes BLE writes by queuing commands of one or more payloads as groups and releasing them
 * one packet at a time through next. Sending is paced by a minimum interval, and a write with
 * response blocks further packets until acknowledge or a timeout. The caller polls next with the
 * current time, calls acknowledge on confirmation, checks timedOut, and can use wakeAt to decide
 * when to poll again. Payloads are copied on enqueue, so later changes by the caller do not reach
 * the queue.
 */
package com.belnefen.lightcontrol.ble

import com.belnefen.lightcontrol.protocol.EncodedLightCommand
import com.belnefen.lightcontrol.protocol.LightWriteType
import java.util.ArrayDeque

class BleWriteQueue(
    private val capacity: Int = 32,
    private val responseTimeoutMs: Long = 5_000L,
) {
    data class Packet(
        val payload: ByteArray,
        val withResponse: Boolean,
    )

    private data class Group(
        val command: EncodedLightCommand,
        val replaceable: Boolean,
        var index: Int = 0,
    )

    private val pending = ArrayDeque<Group>()
    private var active: Group? = null
    private var inFlight: Packet? = null
    private var nextAllowed = 0L
    private var responseDeadline = Long.MAX_VALUE

    /**
     * The group being sent, or a packet still in flight, counts as one group alongside the pending
     * ones.
     */
    val groupCount: Int
        get() = pending.size + if (active == null && inFlight == null) 0 else 1

    val isIdle: Boolean
        get() = pending.isEmpty() && active == null && inFlight == null

    val waitingForResponse: Boolean
        get() = inFlight?.withResponse == true

    fun enqueue(
        command: EncodedLightCommand,
        replaceable: Boolean = false,
    ): Boolean {
        // These are rejected because next always reads payloads[index] and ends a group only when
        // index reaches size, so an empty list would index out of range.
        if (
            command.payloads.isEmpty() ||
            command.payloads.any { it.isEmpty() }
        ) {
            return false
        }
        // A replaceable command takes the place of a trailing replaceable group without counting against capacity.
        if (replaceable && pending.lastOrNull()?.replaceable == true) {
            pending.removeLast()
        } else if (groupCount >= capacity) {
            return false
        }
        pending.addLast(
            Group(
                command = command.copy(
                    payloads = command.payloads.map(ByteArray::copyOf),
                ),
                replaceable = replaceable,
            ),
        )
        return true
    }

    fun next(
        now: Long,
        intervalMs: Long,
        preferResponse: Boolean,
    ): Packet? {
        // Nothing is sent while a response is pending or before the pacing interval ends; past
        // this point, the previous packet is treated as finished.
        if (waitingForResponse || now < nextAllowed) return null
        inFlight = null
        val group = active ?: pending.pollFirst()?.also { active = it } ?: return null
        val withResponse = when (group.command.writeType) {
            LightWriteType.WITH_RESPONSE -> true
            LightWriteType.WITHOUT_RESPONSE -> false
            LightWriteType.AUTO -> preferResponse
        }
        val packet = Packet(
            payload = group.command.payloads[group.index++],
            withResponse = withResponse,
        )
        if (group.index == group.command.payloads.size) {
            active = null
        }
        inFlight = packet
        // The interval is at least 1 ms; for example, intervalMs 0 at now 1000 makes the next
        // packet wait until 1001.
        nextAllowed = now + intervalMs.coerceAtLeast(1L)
        responseDeadline = if (withResponse) {
            now + responseTimeoutMs
        } else {
            Long.MAX_VALUE
        }
        return packet
    }

    fun acknowledge(): Boolean {
        if (!waitingForResponse) return false
        inFlight = null
        responseDeadline = Long.MAX_VALUE
        return true
    }

    fun timedOut(now: Long): Boolean =
        waitingForResponse && now >= responseDeadline

    fun cancelPendingColors() {
        pending.removeAll { it.replaceable }
    }

    fun wakeAt(now: Long): Long =
        if (waitingForResponse) responseDeadline else maxOf(now, nextAllowed)

    fun clear() {
        pending.clear()
        active = null
        inFlight = null
        nextAllowed = 0L
        responseDeadline = Long.MAX_VALUE
    }
}
