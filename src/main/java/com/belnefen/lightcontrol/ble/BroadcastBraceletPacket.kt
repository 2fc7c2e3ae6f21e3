/*
 * Data for one bracelet advertisement, as returned by BroadcastBraceletProtocol.
 */
package com.belnefen.lightcontrol.ble

internal data class BroadcastBraceletPacket(
    val appKey: ByteArray,
    val manufacturerPayload: ByteArray,
    val fullAdData: ByteArray,
    val serviceUuids16: List<String>,
)
