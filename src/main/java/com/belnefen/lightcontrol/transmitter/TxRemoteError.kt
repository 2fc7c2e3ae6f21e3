package com.belnefen.lightcontrol.transmitter

/**
 * An error the transmitter itself answered with: its code (such as "output_busy") and its message.
 */
class TxRemoteError(val code: String, message: String) : Exception(message)
