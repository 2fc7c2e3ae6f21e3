/*
 * Thirteen icon kinds, with ordinals from Grid (0) to Switch (12).
 */
package com.belnefen.lightcontrol

internal enum class DeviceIconType {
    Grid,
    PackageBox,
    Refresh,
    Wireless,
    WirelessOff,
    Check,
    Shield,
    Clock,
    History,
    Spark,
    Gear,
    Bluetooth,
    Switch,
}
