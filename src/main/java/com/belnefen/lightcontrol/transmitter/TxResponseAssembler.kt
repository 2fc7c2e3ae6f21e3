/*
 * Reassembles one request's response from fragments decoded by TxFrame and answers each with an
 * ACK frame. Keep one instance per request id and feed fragments in arrival order; any mismatch
 * throws IllegalArgumentException.
 */
package com.belnefen.lightcontrol.transmitter

class TxResponseAssembler(private val requestID: Int) {
    data class Receipt(val acknowledgement: ByteArray, val complete: ByteArray?)

    private var total: Int? = null
    private var received = ByteArray(0)

    fun receive(encoded: ByteArray): Receipt {
        val frame = TxFrame.decode(encoded)
        require(frame.id == requestID && frame.flag == TxProtocol.RESPONSE) { "响应不属于当前命令" }
        // The first fragment fixes the total; a later fragment announcing a different total is
        // rejected.
        if (total != null) require(total == frame.total) { "响应总长度变化" }
        total = frame.total
        // A fragment inside already received data is a retransmission and must match it exactly
        if (frame.offset < received.size) {
            val end = frame.offset + frame.payload.size
            require(end <= received.size && received.copyOfRange(frame.offset, end).contentEquals(frame.payload)) { "重复响应内容冲突" }
        } else {
            // A fragment starting past the received bytes would leave a gap, so it is rejected.
            require(frame.offset == received.size) { "响应分片顺序错误" }
            received += frame.payload
        }
        // The ACK carries the contiguous byte count, e.g. after fragments of 100 and 50 bytes it
        // reports 150.
        val acknowledgement = TxFrame(requestID, frame.total, received.size, TxProtocol.ACK).bytes()
        // complete is a copy, set only once the received size equals the total.
        return Receipt(acknowledgement, received.takeIf { it.size == frame.total }?.copyOf())
    }
}
