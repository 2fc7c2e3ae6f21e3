/*
 * Events of the BLE light layer form one sealed type, so a `when` over them in a listener can
 * cover every case: discovery, connection state, write progress, write failure, permission blocks
 * and scan stops.
 */
package com.belnefen.lightcontrol.ble

sealed interface LightBleEvent {
    data class DeviceDiscovered(val device: LightBleDevice) : LightBleEvent

    data class UnknownAdvertisement(
        val name: String?,
        val address: String,
        val rssi: Int,
    ) : LightBleEvent

    data class StateChanged(
        val address: String,
        val state: LightBleConnectionState,
        val message: String? = null,
    ) : LightBleEvent

    data class WriteProgress(
        val address: String,
        val stage: BleWriteStage,
    ) : LightBleEvent

    data class WriteFailed(
        val address: String,
        val reason: String,
    ) : LightBleEvent

    /**
     * Carries no address, unlike the state, write-progress and write-failure events.
     */
    data class PermissionBlocked(
        val status: BlePermissionStatus,
    ) : LightBleEvent

    data class ScanStopped(val reason: String) : LightBleEvent
}
