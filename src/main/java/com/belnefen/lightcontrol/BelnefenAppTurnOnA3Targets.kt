package com.belnefen.lightcontrol

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.belnefen.lightcontrol.ble.NativeLightBleController
import com.belnefen.lightcontrol.protocol.A3Operation

/**
 * BelnefenApp's turnOnA3Targets: powers on every selected A3 target. Each target is sent the
 * command even after one refuses; true only when there was a target and all of them accepted.
 */
internal fun `BelnefenApp$turnOnA3Targets`(
    controlTargets: SnapshotStateList<DeviceControlTarget>,
    bleController: NativeLightBleController,
): Boolean {
    val targets = controlTargets.filter { it.selected && it.isA3 }
    return targets.map { bleController.writeA3(it.address, A3Operation.PowerOn) }.let { it.isNotEmpty() && it.all { sent -> sent } }
}
