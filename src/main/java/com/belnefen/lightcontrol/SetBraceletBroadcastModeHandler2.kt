/*
 * Binds the phone effect state, a nullable broadcast controller, the permission array and
 * launcher, and three mutable states into a (Boolean, LightRgbColor, Int) -> Unit. Every
 * invocation forwards them unchanged to `BelnefenApp$setBraceletBroadcastMode`, with enabled,
 * color and brightness appended at the end in that order, and produces no result.
 */
package com.belnefen.lightcontrol

import com.belnefen.lightcontrol.ble.NativeBraceletBroadcastController
import com.belnefen.lightcontrol.protocol.LightRgbColor
import com.belnefen.lightcontrol.protocol.PhoneLightEffectState
import kotlinx.coroutines.Job

// Bound reference to BelnefenApp's local setBraceletBroadcastMode.
internal class SetBraceletBroadcastModeHandler2(
    private val phoneEffectState: PhoneLightEffectState,
    private val braceletBroadcastController: NativeBraceletBroadcastController?,
    private val runtimePermissions: Array<String>,
    private val permissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<
        Array<String>,
        Map<String, Boolean>,
        >,
    private val phoneEffectJob: androidx.compose.runtime.MutableState<Job?>,
    private val braceletBroadcastModeEnabled: androidx.compose.runtime.MutableState<Boolean>,
    private val braceletBroadcastStatus: androidx.compose.runtime.MutableState<String>,
) : (Boolean, LightRgbColor, Int) -> Unit {
    override fun invoke(
        enabled: Boolean,
        color: LightRgbColor,
        brightness: Int,
    ) {
        // A null braceletBroadcastController goes straight through here, so any null handling
        // happens in the callee and not in this class.
        `BelnefenApp$setBraceletBroadcastMode`(
            phoneEffectState,
            braceletBroadcastController,
            runtimePermissions,
            permissionLauncher,
            phoneEffectJob,
            braceletBroadcastModeEnabled,
            braceletBroadcastStatus,
            enabled,
            color,
            brightness,
            )
    }
}
