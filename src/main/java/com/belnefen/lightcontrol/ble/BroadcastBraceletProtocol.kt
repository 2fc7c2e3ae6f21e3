package com.belnefen.lightcontrol.ble

import com.belnefen.lightcontrol.protocol.LightRgbColor

/**
 * Bracelet broadcast frames. A bracelet listens for manufacturer data under company id 0xFFF0:
 * the app key, a command byte (1 colour, 0 off), red, green, blue and a checksum (low byte of the
 * sum of everything before it). fullAdData is the whole legacy advertisement (flags, manufacturer
 * data, 16-bit service list), which must stay within 31 bytes.
 */
internal object BroadcastBraceletProtocol {
    const val MANUFACTURER_ID = 0xFFF0
    private val appKey = byteArrayOf(0x42, 0x4C, 0x4E, 0x46)
    private val serviceUuids16 = listOf("FFF0")

    fun packetForColor(color: LightRgbColor): BroadcastBraceletPacket {
        val clamped = color.clamped()
        return packet(1, clamped.red, clamped.green, clamped.blue)
    }

    fun packetForOff(): BroadcastBraceletPacket = packet(0, 0, 0, 0)

    fun selfCheckSummary(): String {
        val color = packetForColor(LightRgbColor(255, 255, 255))
        val off = packetForOff()
        val fits = color.fullAdData.size <= 31 && off.fullAdData.size <= 31
        return "手环广播自检：颜色帧 ${color.fullAdData.size} 字节，关闭帧 ${off.fullAdData.size} 字节，" +
            if (fits) "符合 31 字节广播上限" else "超出 31 字节广播上限"
    }

    private fun packet(command: Int, red: Int, green: Int, blue: Int): BroadcastBraceletPacket {
        val body = appKey + byteArrayOf(command.toByte(), red.toByte(), green.toByte(), blue.toByte())
        val payload = body + (body.sumOf { it.toInt() and 0xff } and 0xff).toByte()
        val manufacturer = byteArrayOf(
            (MANUFACTURER_ID and 0xff).toByte(), (MANUFACTURER_ID shr 8).toByte()
        ) + payload
        val services = serviceUuids16.flatMap {
            val value = it.toInt(16)
            listOf((value and 0xff).toByte(), (value shr 8).toByte())
        }.toByteArray()
        val adData = byteArrayOf(2, 0x01, 0x06) +
            byteArrayOf((manufacturer.size + 1).toByte(), 0xFF.toByte()) + manufacturer +
            byteArrayOf((services.size + 1).toByte(), 0x03) + services
        return BroadcastBraceletPacket(appKey.copyOf(), payload, adData, serviceUuids16)
    }
}
