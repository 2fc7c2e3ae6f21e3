package com.belnefen.lightcontrol

/**
 * What the studio behind its gate may ask of the app: switch between Light Player and Light
 * Studio, start bracelet broadcast, start or stop phone output, and mark an incoming program as
 * taken.
 */
internal class GateEntryActions(
    val onEnterLightPlayer: () -> Unit,
    val onEnterLightStudio: () -> Unit,
    val onBeginBraceletBroadcast: () -> Unit,
    val onRequestPhoneOutput: () -> Unit,
    val onStopPhoneOutput: () -> Unit,
    val onIncomingProgramConsumed: () -> Unit,
)
