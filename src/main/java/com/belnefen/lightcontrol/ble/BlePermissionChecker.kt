/*
 * Reports the first missing Bluetooth permission for the running Android version, or GRANTED when
 * none is missing. status supplies the real SDK level and permission check, while resolve takes
 * both as arguments so the order of checks can be run without a device.
 */
package com.belnefen.lightcontrol.ble

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object BlePermissionChecker {
    fun status(context: Context, requireAdvertising: Boolean = false): BlePermissionStatus =
        resolve(Build.VERSION.SDK_INT, requireAdvertising) { permission ->
            context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        }

    internal fun resolve(
        sdk: Int,
        requireAdvertising: Boolean = false,
        granted: (String) -> Boolean,
    ): BlePermissionStatus {
        // From S onward, scan, then connect, then advertise (only if requested) are checked in
        // that order, so only the first gap is reported; below S only fine location is required.
        if (sdk >= Build.VERSION_CODES.S && !granted(Manifest.permission.BLUETOOTH_SCAN)) {
            return BlePermissionStatus.MISSING_BLUETOOTH_SCAN
        }
        if (sdk >= Build.VERSION_CODES.S && !granted(Manifest.permission.BLUETOOTH_CONNECT)) {
            return BlePermissionStatus.MISSING_BLUETOOTH_CONNECT
        }
        if (requireAdvertising &&
            sdk >= Build.VERSION_CODES.S &&
            !granted(Manifest.permission.BLUETOOTH_ADVERTISE)
        ) {
            return BlePermissionStatus.MISSING_BLUETOOTH_ADVERTISE
        }
        if (sdk < Build.VERSION_CODES.S &&
            !granted(Manifest.permission.ACCESS_FINE_LOCATION)
        ) {
            return BlePermissionStatus.MISSING_FINE_LOCATION
        }
        return BlePermissionStatus.GRANTED
    }
}
