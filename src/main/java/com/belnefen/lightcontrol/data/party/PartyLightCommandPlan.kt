/*
 * Pairs a state signature with its command, which is null when the state is ignored, and a reason.
 */
package com.belnefen.lightcontrol.data.party

import com.belnefen.lightcontrol.protocol.LightCommand

data class PartyLightCommandPlan(
    val signature: String,
    val command: LightCommand?,
    val reason: String,
)
