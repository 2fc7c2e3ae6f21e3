/*
 * Turns incoming party JSON text into a typed message and builds outgoing JSON. Parsing dispatches
 * on the "t" field. A "state" message carries a snapshot. A "frame" message carries one validated
 * fallback frame, but only when it fits the caller's previous state. A version-1 "welcome" carries
 * the server time, a snapshot that is reconciled against the previous state, and either manual
 * history or program frames, each kept in a bounded deque. Invalid input throws out of parse
 * rather than being skipped.
 */
package com.belnefen.lightcontrol.data.party

import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

internal data class PartyWireMessage(
    val json: JSONObject,
    val state: PartyRealtimeState? = null,
    val history: List<PartyRealtimeState>? = null,
    val frames: List<PartyFallbackFrame>? = null,
    val frame: PartyFallbackFrame? = null,
    val serverMs: Double? = null,
) {
    companion object {
        /**
         * Upper bound on text length, checked before any JSON parsing is attempted.
         */
        const val MAX_TEXT_CHARACTERS = 3_145_728

        fun parse(
            text: String,
            previous: PartyRealtimeState?,
        ): PartyWireMessage {
            require(text.length <= MAX_TEXT_CHARACTERS)
            val json = JSONObject(text)
            // A missing or unrecognised type falls to the else branch, which returns only the raw
            // JSON.
            return when (json.optString("t")) {
                "state" -> PartyWireMessage(
                    json = json,
                    state = PartyRealtimeState.read(json.getJSONObject("state")),
                )
                "frame" -> PartyWireMessage(
                    json = json,
                    frame = json.takeIf {
                        // A frame is kept only if a previous state exists with the same run and
                        // epoch and the frame's seq is not behind it. A missing seq reads as -1.
                        // Otherwise the frame is null, but the message is still returned.
                        previous != null &&
                            it.optString("run") == previous.run &&
                            it.optString("epoch") == previous.epoch &&
                            it.optInt("seq", -1) >= previous.seq
                    }?.let {
                        // A missing effect defaults to 0 and a missing period to 1000. Both then
                        // pass the same range checks as welcome frames.
                        frame(
                            at = it.getDouble("atMs"),
                            color = it.getInt("c"),
                            effect = it.optInt("e", 0),
                            period = it.optInt("p", 1000),
                        )
                    },
                )
                "welcome" -> {
                    // Any version other than 1, including a missing v, yields a message holding
                    // only the JSON.
                    if (json.optInt("v") != 1) return PartyWireMessage(json)
                    val serverMs = json.getDouble("serverMs").also {
                        // A server time that is NaN or infinite is rejected with
                        // IllegalArgumentException.
                        require(!it.isInfinite() && !it.isNaN())
                    }
                    val parsedState = PartyRealtimeState.read(json.getJSONObject("state"))
                    // An older snapshot of the same epoch does not replace the known state.
                    val state = if (
                        previous?.epoch == parsedState.epoch &&
                        parsedState.seq < previous.seq
                    ) {
                        // For example, with previous epoch "a" at seq 10, a snapshot for epoch "a"
                        // at seq 7 keeps previous. A different epoch, or a seq of 10 or more,
                        // takes the snapshot.
                        previous
                    } else {
                        parsedState
                    }
                    // History is read only for the manual source. Entries from another run or
                    // epoch are skipped.
                    val history = if (state.source == "manual") {
                        json.optJSONArray("history")?.let { values ->
                            ArrayDeque<PartyRealtimeState>().also { items ->
                                for (index in 0 until values.length()) {
                                    val entry = PartyRealtimeState.read(values.getJSONObject(index))
                                    if (entry.run != state.run || entry.epoch != state.epoch) continue
                                    // Keeps the newest 3100 entries: with 3105 matching entries,
                                    // the first five are dropped.
                                    if (items.size == 3100) items.removeFirst()
                                    items.addLast(entry)
                                }
                            }.toList()
                        }
                    } else {
                        null
                    }
                    val frames = if (state.source == "program") {
                        json.optJSONArray("frames")?.let { values ->
                            ArrayDeque<PartyFallbackFrame>().also { items ->
                                for (index in 0 until values.length()) {
                                    val tuple = values.getJSONArray(index)
                                    // Tuples without exactly four elements are skipped. Element 0
                                    // is an offset from state.start, so a start of 5000 with an
                                    // offset of 250 gives a frame at 5250.
                                    if (tuple.length() != 4) continue
                                    val frame = frame(
                                        at = state.start + tuple.getDouble(0),
                                        color = tuple.getInt(1),
                                        effect = tuple.getInt(2),
                                        period = tuple.getInt(3),
                                    )
                                    // Keeps the newest 12100 frames, dropping the oldest first.
                                    if (items.size == 12100) items.removeFirst()
                                    items.addLast(frame)
                                }
                            }.toList()
                        }
                    } else {
                        null
                    }
                    PartyWireMessage(
                        json = json,
                        state = state,
                        history = history,
                        frames = frames,
                        serverMs = serverMs,
                    )
                }
                else -> PartyWireMessage(json)
            }
        }

        /**
         * Rejects a non-finite time, a color outside 24 bits, an effect outside 0..2 or a period
         * outside 100..60000. The IllegalArgumentException propagates out of parse.
         */
        private fun frame(at: Double, color: Int, effect: Int, period: Int): PartyFallbackFrame {
            require(
                !at.isInfinite() &&
                    !at.isNaN() &&
                    color in 0..0xffffff &&
                    effect in 0..2 &&
                    period in 100..60_000
            )
            return PartyFallbackFrame(
                at,
                color,
                effect,
                period,
            )
        }

        fun encode(type: String, id: String, fields: JSONObject): Pair<JSONObject, String> {
            // Re-parsing the serialized fields gives a copy, so the caller's object is left
            // unchanged. Any "t" or "q" already in fields is overwritten. The result pairs the
            // object with its text.
            val message = JSONObject(fields.toString()).put("t", type).put("q", id)
            return message to message.toString()
        }
    }
}
