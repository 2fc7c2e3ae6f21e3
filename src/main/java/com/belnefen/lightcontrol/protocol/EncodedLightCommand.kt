/*
 * Pairs the encoded payload byte arrays with the write type used to send them.
 */
package com.belnefen.lightcontrol.protocol

data class EncodedLightCommand(
    val payloads: List<ByteArray>,
    val writeType: LightWriteType,
)
