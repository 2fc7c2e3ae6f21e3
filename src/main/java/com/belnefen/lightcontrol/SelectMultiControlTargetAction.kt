/*
 * Holds eleven shared state holders and controllers captured at construction and acts as a
 * function from a device address to a Boolean, so it can be passed wherever a (String) -> Boolean
 * is expected. Each call forwards the captured values unchanged, with the address last, to
 * `BelnefenApp$selectMultiControlTarget` and returns its result as it is. Because the holders
 * themselves are captured, each call sees their contents as they are at that moment.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.belnefen.lightcontrol.ble.LightBleDevice
import com.belnefen.lightcontrol.ble.NativeLightBleController
import com.belnefen.lightcontrol.protocol.A3DeviceDetails
import com.belnefen.lightcontrol.protocol.A3Status

// Bound reference to BelnefenApp's local selectMultiControlTarget.
internal class SelectMultiControlTargetAction(
    private val readyA3Sessions: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Long>,
    private val controlTargets: SnapshotStateList<DeviceControlTarget>,
    private val connectingDeviceAddresses: SnapshotStateList<String>,
    private val discoveredDevices: SnapshotStateList<LightBleDevice>,
    private val braceletBroadcastModeEnabled: androidx.compose.runtime.MutableState<Boolean>,
    private val activeDeviceAddress: androidx.compose.runtime.MutableState<String?>,
    private val activeDeviceName: androidx.compose.runtime.MutableState<String>,
    private val a3States: androidx.compose.runtime.State<Map<String, A3Status>>,
    private val a3Details: androidx.compose.runtime.State<Map<String, A3DeviceDetails>>,
    private val bleController: NativeLightBleController,
    private val lightControlStatus: androidx.compose.runtime.MutableState<String>,
) : (String) -> Boolean {
    override fun invoke(address: String): Boolean {
        // Argument order must match the callee's parameters: activeDeviceName and
        // lightControlStatus are both MutableState<String>, so swapping them would still compile
        // but would mix up the two states.
        return `BelnefenApp$selectMultiControlTarget`(
            readyA3Sessions,
            controlTargets,
            connectingDeviceAddresses,
            discoveredDevices,
            braceletBroadcastModeEnabled,
            activeDeviceAddress,
            activeDeviceName,
            a3States,
            a3Details,
            bleController,
            lightControlStatus,
            address,
            )
    }
}
