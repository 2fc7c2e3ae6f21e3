/*
 * Models two WebSocket events, each carrying its socket: a received text with its arrival time, or
 * closure with code and reason.
 */
package com.belnefen.lightcontrol.data.party

import okhttp3.WebSocket

internal sealed interface PartySocketEvent {
    val socket: WebSocket

    data class Message(
        override val socket: WebSocket,
        val text: String,
        val arrivedAt: Long,
    ) : PartySocketEvent

    data class Ended(
        override val socket: WebSocket,
        val code: Int,
        val reason: String,
    ) : PartySocketEvent
}
