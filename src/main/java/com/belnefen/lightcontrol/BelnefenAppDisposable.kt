/*
 * Stops the app's ongoing work and releases its connections when the owning Compose effect is
 * disposed. Running work goes first: the phone effect job, the bracelet broadcast, a queued light
 * turn-off and party light-follow. Then the realtime party session ends, and the tracker,
 * transmitter session and BLE controller close.
 */
package com.belnefen.lightcontrol

import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.ble.NativeBraceletBroadcastController
import com.belnefen.lightcontrol.ble.NativeLightBleController
import com.belnefen.lightcontrol.data.account.DeviceGrowthTracker
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession
import com.belnefen.lightcontrol.transmitter.TxSession
import kotlinx.coroutines.Job

internal class BelnefenAppDisposable(
    private val braceletBroadcastController: NativeBraceletBroadcastController,
    private val partyLightFollowCoordinator: PartyLightFollowCoordinator,
    private val partyRealtime: PartyRealtimeSession,
    private val deviceGrowthTracker: DeviceGrowthTracker,
    private val transmitterSession: TxSession,
    private val bleController: NativeLightBleController,
    private val phoneEffectJobDelegate: MutableState<Job?>,
    private val pendingLightTurnOffRunnableDelegate: MutableState<Runnable?>,
    private val mainHandler: Handler,
) : DisposableEffectResult {
    override fun dispose() {
        // State is read at dispose time so the latest job and runnable are released.
        phoneEffectJobDelegate.value?.cancel()
        braceletBroadcastController.stop()
        // When the state is null nothing is removed; otherwise the queued runnable is dropped from
        // the main handler so it cannot run after teardown.
        pendingLightTurnOffRunnableDelegate.value?.let { mainHandler.removeCallbacks(it) }
        partyLightFollowCoordinator.stop()
        partyRealtime.end()
        // These three are closed only after the party follow and realtime session above have been
        // stopped.
        deviceGrowthTracker.close()
        transmitterSession.close()
        bleController.close()
    }
}
