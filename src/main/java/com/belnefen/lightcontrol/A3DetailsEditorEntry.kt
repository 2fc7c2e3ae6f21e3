/*
 * Composable entry that renders the A3 editor in its DETAILS mode, building the editor's input
 * with a3Ui from the device lists, session map, status and details maps, BLE controller and status
 * text it was given. Only the record's address is read from the remembered device, and a null
 * record passes a null address on.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.belnefen.lightcontrol.ble.LightBleDevice
import com.belnefen.lightcontrol.ble.NativeLightBleController
import com.belnefen.lightcontrol.devices.RememberedDevice
import com.belnefen.lightcontrol.protocol.A3DeviceDetails
import com.belnefen.lightcontrol.protocol.A3Status

// Shows the A3 details editor for the remembered device, if any.
internal class A3DetailsEditorEntry(
    private val record: RememberedDevice?,
    private val controlTargets: SnapshotStateList<DeviceControlTarget>,
    private val readyA3Sessions: SnapshotStateMap<String, Long>,
    private val discoveredDevices: SnapshotStateList<LightBleDevice>,
    private val braceletBroadcastModeEnabled: MutableState<Boolean>,
    private val a3States: State<Map<String, A3Status>>,
    private val a3Details: State<Map<String, A3DeviceDetails>>,
    private val bleController: NativeLightBleController,
    private val lightControlStatus: MutableState<String>,
) {

    @Composable
    operator fun invoke() {
        // a3Ui takes these arguments by position, so their order has to match its parameter list.
        A3EditorEntry(
            A3EditorKind.DETAILS,
            a3Ui(controlTargets, readyA3Sessions, discoveredDevices, braceletBroadcastModeEnabled, a3States,
                a3Details, bleController, lightControlStatus, record?.address)
        )
    }
}
