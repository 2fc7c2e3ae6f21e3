/*
 * Collects framing constants: the header size, request, stop, ack and response flag values and the
 * JSON size limit, plus the service UUID and three related identity, command and response UUIDs.
 */
package com.belnefen.lightcontrol.transmitter

import java.util.UUID

object TxProtocol {
    const val HEADER = 8
    const val REQUEST = 0x00
    const val STOP = 0x01
    const val ACK = 0x40
    const val RESPONSE = 0x80
    const val MAX_JSON = 4096

    val service: UUID = UUID.fromString("E41B1000-1D4A-4C78-9B22-6C0DBB0DA431")
    val identity: UUID = UUID.fromString("E41B1001-1D4A-4C78-9B22-6C0DBB0DA431")
    val command: UUID = UUID.fromString("E41B1002-1D4A-4C78-9B22-6C0DBB0DA431")
    val response: UUID = UUID.fromString("E41B1003-1D4A-4C78-9B22-6C0DBB0DA431")
}
