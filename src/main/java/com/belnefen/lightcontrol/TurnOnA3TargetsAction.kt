/*
 * Wraps a control target list and a BLE controller as a no-argument Boolean function that calls
 * `BelnefenApp$turnOnA3Targets` with them and returns its result.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.belnefen.lightcontrol.ble.NativeLightBleController

// Bound reference to BelnefenApp's local turnOnA3Targets.
internal class TurnOnA3TargetsAction(
    private val controlTargets: SnapshotStateList<DeviceControlTarget>,
    private val bleController: NativeLightBleController,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return `BelnefenApp$turnOnA3Targets`(controlTargets, bleController)
    }
}
