/*
 * Starts phone-driven light output after confirming that the required creative feature is still
 * granted. It prepares the control targets and output state through beginPhoneOutput, then starts
 * music on the transmitter session.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.belnefen.lightcontrol.access.CreativeFeature
import com.belnefen.lightcontrol.access.CreativeFeatureAccess
import com.belnefen.lightcontrol.ble.NativeLightBleController
import com.belnefen.lightcontrol.transmitter.TxSession

internal suspend fun startPhoneOutput(
    creativeAccess: CreativeFeatureAccess,
    requiredFeature: CreativeFeature,
    transmitterSession: TxSession,
    controlTargets: SnapshotStateList<DeviceControlTarget>,
    bleController: NativeLightBleController,
    phoneOutputTargets: MutableState<Set<String>>,
    braceletBroadcastModeEnabled: MutableState<Boolean>,
    phoneOutputBroadcast: MutableState<Boolean>
) {
    // check throws IllegalStateException with the given message when access is gone, so neither
    // the output setup nor the music start runs.
    check(creativeAccess.allows(requiredFeature)) { "功能权限已失效" }
    beginPhoneOutput(
        controlTargets = controlTargets,
        bleController = bleController,
        phoneOutputTargets = phoneOutputTargets,
        braceletBroadcastModeEnabled = braceletBroadcastModeEnabled,
        phoneOutputBroadcast = phoneOutputBroadcast
    )

    // Music starts only after beginPhoneOutput has returned, so the transmitter runs once the
    // output targets and broadcast state are set.
    transmitterSession.beginMusic()
}
