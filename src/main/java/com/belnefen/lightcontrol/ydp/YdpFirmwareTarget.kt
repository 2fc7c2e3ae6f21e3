/*
 * Firmware targets; wire matches the target strings YdpFirmwarePolicy checks.
 */
package com.belnefen.lightcontrol.ydp

enum class YdpFirmwareTarget(val wire: String, val title: String) {
    Bluetooth("ESP32-C3", "蓝牙模块"),
    Main("CIU32D655-SECURE", "主控"),
}
