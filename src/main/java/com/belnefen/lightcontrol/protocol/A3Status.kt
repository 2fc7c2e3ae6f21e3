/*
 * Decodes a 14-byte status frame with a 0x81 0xa3 header into an A3Status. advertised builds a
 * frame from the 11-byte advertised state via A3Payload.checked, so both routes go through the
 * same parse checks.
 */
package com.belnefen.lightcontrol.protocol

data class A3Status(
    val power: Boolean,
    val mode: Int,
    val effect: Int,
    val speed: Int,
    val brightness: Int,
    val points: Int,
) {
    companion object {
        fun parse(payload: ByteArray): A3Status? {
            if (payload.size != 14) return null
            val values = payload.map { it.toInt() and 0xff }
            if (values[0] != 0x81 || values[1] != 0xa3 || !A3Payload.validChecksum(payload)) return null
            // The point count is big-endian, so bytes 1 and 44 give 300; it must be 1..2048.
            val points = values[11] * 256 + values[12]
            // Byte 2 is 35 for power on and 36 for off; any other value rejects the frame.
            if (points !in 1..2048 || values[2] !in listOf(35, 36)) return null
            return A3Status(
                power = values[2] == 35,
                mode = values[3],
                effect = values[4],
                speed = values[5],
                brightness = values[6],
                points = points,
            )
        }

        fun advertised(identity: A3Identity): A3Status? {
            if (identity.advertisedState.size != 11) return null
            return parse(A3Payload.checked(listOf(0x81, 0xa3) + identity.advertisedState))
        }
    }
}
