package com.belnefen.lightcontrol.data.account

/**
 * 成长设备
 */
data class GrowthReadyDevice(
    val id: String,
    val name: String,
    val model: String,
    val serial: String,
    val rssi: Int
)
