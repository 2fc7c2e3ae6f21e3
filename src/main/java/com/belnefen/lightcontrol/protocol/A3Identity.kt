/*
 * Recognizes one family of BLE light controllers from an advertisement and pulls out its version
 * numbers and advertised state. fromAdvertisement first filters on the device name prefix. packets
 * then rebuilds every service and manufacturer payload with its 16-bit id in front. parse tries
 * each rebuilt packet in turn and accepts one whose id range, device type (163) and version byte
 * (5..8) all match. The first manufacturer payload supplies the state when the matching packet is
 * a short one.
 */
package com.belnefen.lightcontrol.protocol

import java.util.UUID

data class A3Identity(
    val bleVersion: Int,
    val firmwareVersion: Int,
    val ledVersion: Int,
    val manufacturer: Int,
    val firmwareFlag: Int,
    val advertisedState: List<Int>,
) {
    /**
     * A bleVersion of 8 gives 1, and 5..7 give 0.
     */
    val transportVersion: Int get() = if (bleVersion >= 8) 1 else 0

    companion object {
        fun fromAdvertisement(ad: BleAdvertisement): A3Identity? {
            val name = ad.name.orEmpty()
            if (!name.startsWith("LEDnetWF", true) && !name.startsWith("IOTWF", true)) return null
            val (packets, secondary) = packets(ad)
            // Service packets come first in the list, so a matching service packet wins over a
            // manufacturer one.
            return packets.firstNotNullOfOrNull { parse(it, secondary) }
        }

        // Each payload is prefixed with its 16-bit id in little-endian order.
        fun packets(ad: BleAdvertisement): Pair<List<ByteArray>, ByteArray?> {
            val full = ad.manufacturerData.map { (company, data) ->
                byteArrayOf((company and 0xff).toByte(), ((company shr 8) and 0xff).toByte()) + data
            }
            val service = ad.serviceData.map { (uuid, data) ->
                val company = uuid.toString().substring(4, 8).toIntOrNull(16) ?: return@map ByteArray(0)
                byteArrayOf((company and 0xff).toByte(), ((company shr 8) and 0xff).toByte()) + data
            }
            val secondary = full.firstOrNull()
            return (service + full) to secondary
        }

        fun hasRecognizedHeader(data: ByteArray): Boolean {
            val b = data.map { it.toInt() and 0xff }
            if (b.size !in listOf(16, 29)) return false
            // Read big-endian from byte 1 (high byte of the prepended id) and byte 2 (first
            // payload byte).
            val manufacturer = b[1] * 256 + b[2]
            return manufacturer in setOf(0x5A53, 0x5A54, 0x5A55, 0x5A56, 0x5A57, 0x5A58, 0x5A59, 0x5A5A, 0x5A5B, 0x5A5D) || manufacturer in 0x5A20..0x5A2F || manufacturer in 0x5A60..0x5A8F
        }

        fun parse(data: ByteArray, secondary: ByteArray? = null): A3Identity? {
            val b = data.map { it.toInt() and 0xff }
            if (b.size !in listOf(16, 29)) return null
            val manufacturer = b[1] * 256 + b[2]
            if (manufacturer !in setOf(0x5A53, 0x5A54, 0x5A55, 0x5A56, 0x5A57, 0x5A58, 0x5A59, 0x5A5A, 0x5A5B, 0x5A5D) && manufacturer !in 0x5A20..0x5A2F && manufacturer !in 0x5A60..0x5A8F) return null
            val devType = b[10] * 256 + b[11]
            if (devType != 163 || b[3] !in 5..8) return null
            // Short packets carry no state; it is taken from the secondary packet instead.
            val state = if (b.size == 29) b.subList(16, 27) else secondary?.map { it.toInt() and 0xff }?.drop(3)?.take(11).orEmpty()
            return A3Identity(
                bleVersion = b[3],
                firmwareVersion = b[12] + if (b[3] >= 6) (b[14] ushr 2) * 256 else 0,
                ledVersion = b[13],
                manufacturer = manufacturer,
                firmwareFlag = b[15] and 0b11111,
                advertisedState = state,
            )
        }
    }
}
