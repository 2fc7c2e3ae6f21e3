package com.belnefen.lightcontrol.data.party

import okhttp3.WebSocket

/** A program download, pinned to the socket generation, room and run it was started for. */
internal class PartyProgramRequest(
    private val generation: Long,
    private val socket: WebSocket,
    private val roomId: String,
    private val epoch: String,
    private val run: String,
    private val programId: String,
) {
    fun matches(generation: Long, socket: WebSocket?, roomId: String, state: PartyRealtimeState?): Boolean =
        generation == this.generation && socket === this.socket && roomId == this.roomId &&
            state != null && state.hasProgram && state.epoch == epoch && state.run == run &&
            state.programId == programId
}
