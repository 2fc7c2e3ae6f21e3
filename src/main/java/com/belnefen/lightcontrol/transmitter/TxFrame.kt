/*
 * Builds and parses v2 transmitter fragments: an 8-byte little-endian header (id, total, offset,
 * flag, version 2) followed by a payload slice. The init block checks each flag's shape, so decode
 * also rejects malformed input by throwing.
 */
package com.belnefen.lightcontrol.transmitter

/**
 * One v2 fragment. A short command carries no payload; capacities count the whole characteristic
 * write, not just JSON bytes.
 */
data class TxFrame(
    val id: Int,
    val total: Int,
    val offset: Int,
    val flag: Int,
    val payload: ByteArray = ByteArray(0)
) {
    init {
        // Zero is excluded; 65535 is the largest value fitting the two id bytes.
        require(id in 1..0xffff) { "无效命令序号" }
        when (flag) {
            0, 128 -> {
                require(total in 1..4096 && payload.isNotEmpty())
                // Widening to Long avoids overflow. With total 100 and offset 90, a payload of at
                // most 10 bytes is accepted.
                require(offset >= 0 && offset.toLong() + payload.size <= total)
            }
            // Flag 1 is a bare frame whose numeric fields are all zero.
            1 -> require(total == 0 && offset == 0 && payload.isEmpty())
            64 -> {
                // Flag 64 has no payload; its offset may equal total.
                require(total in 1..4096 && payload.isEmpty())
                require(offset in 0..total)
            }
            else -> throw IllegalStateException("不支持的发射器帧类型")
        }
    }

    fun bytes(): ByteArray {
        // The checks above keep every field within its bytes, so the shifts lose nothing.
        val header = byteArrayOf(
            id.toByte(),
            (id shr 8).toByte(),
            total.toByte(),
            (total shr 8).toByte(),
            offset.toByte(),
            (offset shr 8).toByte(),
            flag.toByte(),
            2
        )
        return header + payload
    }

    companion object {
        fun decode(bytes: ByteArray): TxFrame {
            require(bytes.size >= 8 && bytes[7].toInt() == 2) {
                "不支持的发射器协议"
            }
            fun word(at: Int) =
                bytes[at].toInt() and 0xff or ((bytes[at + 1].toInt() and 0xff) shl 8)
            return TxFrame(
                word(0),
                word(2),
                word(4),
                bytes[6].toInt() and 0xff,
                bytes.copyOfRange(8, bytes.size)
            )
        }

        fun request(json: ByteArray, id: Int, maximumWriteLength: Int): List<TxFrame> {
            require(json.size in 1..4096)
            require(maximumWriteLength in 9..512)
            // Each write carries an 8-byte header before the JSON chunk.
            val chunk = maximumWriteLength - 8
            return json.indices
                .step(chunk)
                .map { offset ->
                    TxFrame(
                        id,
                        json.size,
                        offset,
                        0,
                        json.copyOfRange(offset, minOf(json.size, offset + chunk))
                    )
                }
        }
    }
}
