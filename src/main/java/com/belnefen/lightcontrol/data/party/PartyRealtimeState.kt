/*
 * Parses a realtime party JSON message into an immutable state and validates it, throwing from
 * require when any check fails. Integer fields must hold whole numbers, double fields must be
 * finite, and the message is then checked against fixed ranges before it is returned.
 */
package com.belnefen.lightcontrol.data.party

import org.json.JSONObject

data class PartyRealtimeState(
    val epoch: String,
    val seq: Int,
    val run: String,
    val source: String,
    val status: String,
    val color: Int,
    val effect: Int,
    val period: Int,
    val at: Double,
    val delay: Int,
    val programId: String,
    val start: Double,
    val position: Double,
    val duration: Int,
) {
    /**
     * False for any source other than "program", and also for a program whose status is "stopped".
     */
    val hasProgram: Boolean
        get() = source == "program" && status != "stopped"

    companion object {
        fun read(o: JSONObject): PartyRealtimeState {
            // Accepts only Number values with no fractional part, so 5.0 yields 5 while 5.5 or a
            // string fails require.
            fun RealtimeInt(key: String): Int {
                val value = o.get(key)
                require(value is Number && value.toDouble() == value.toInt().toDouble())
                return value.toInt()
            }

            fun RealtimeDouble(key: String): Double {
                // A value that is not a Number throws ClassCastException here, not
                // IllegalArgumentException.
                val value = (o.get(key) as Number).toDouble()
                require(value.isFinite())
                return value
            }

            // Only version 1 is accepted, and this is checked before any other field is read.
            require(RealtimeInt("v") == 1)
            val state = PartyRealtimeState(
                epoch = o.getString("epoch"),
                seq = RealtimeInt("seq"),
                run = o.getString("run"),
                source = o.getString("source"),
                status = o.getString("status"),
                color = RealtimeInt("c"),
                effect = RealtimeInt("e"),
                period = RealtimeInt("p"),
                at = RealtimeDouble("atMs"),
                delay = RealtimeInt("delayMs"),
                programId = o.getString("programID"),
                start = RealtimeDouble("startAtMs"),
                position = RealtimeDouble("positionMs"),
                duration = RealtimeInt("durationMs"),
            )
            // The ranges are checked together, so for example a period of 50 or an effect of 3
            // rejects the whole message.
            require(
                state.delay in 0..300_000 &&
                    state.color in 0..0xFFFFFF &&
                    state.effect in 0..2 &&
                    state.period in 100..60_000 &&
                    state.duration in 0..3_600_000
            )
            return state
        }
    }
}
