/*
 * Result of a permission check: granted, or the one missing permission.
 */
package com.belnefen.lightcontrol.ble

enum class BlePermissionStatus {
    GRANTED,
    MISSING_BLUETOOTH_SCAN,
    MISSING_BLUETOOTH_CONNECT,
    MISSING_BLUETOOTH_ADVERTISE,
    MISSING_FINE_LOCATION,
}
