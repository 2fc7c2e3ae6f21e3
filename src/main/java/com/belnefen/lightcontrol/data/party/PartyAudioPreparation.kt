/*
 * Tracks one pending audio preparation: begin replaces any earlier request and clears ready,
 * matches checks identity and fields, and release forgets everything.
 */
package com.belnefen.lightcontrol.data.party

internal class PartyAudioPreparation<T : Any> {
    var current: Request<T>? = null
        private set
    var ready = false
        private set

    fun begin(roomId: String, run: String, player: T): Request<T> {
        ready = false
        val request = Request(roomId, run, player)
        current = request
        return request
    }

    fun matches(request: Request<T>, roomId: String, run: String, player: T?): Boolean =
        current === request && request.roomId == roomId && request.run == run && request.player === player

    fun prepared(request: Request<T>): Boolean {
        // The identity check turns results for a superseded request into no-ops, and the ready
        // flag lets only the first call return true.
        if (current !== request || ready) {
            return false
        }
        ready = true
        return true
    }

    fun release() {
        current = null
        ready = false
    }

    class Request<T : Any>(
        val roomId: String,
        val run: String,
        val player: T,
    )
}
