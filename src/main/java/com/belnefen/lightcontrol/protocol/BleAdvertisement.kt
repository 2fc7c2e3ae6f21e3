/*
 * Holds what one BLE scan result advertised: an optional name, service UUIDs, and manufacturer and
 * service data.
 */
package com.belnefen.lightcontrol.protocol

import java.util.UUID

data class BleAdvertisement(
    val name: String?,
    val serviceUuids: List<UUID>,
    val manufacturerData: Map<Int, ByteArray> = emptyMap(),
    val serviceData: Map<UUID, ByteArray> = emptyMap(),
)
