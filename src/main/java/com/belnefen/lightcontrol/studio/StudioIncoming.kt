/*
 * Pairs an optional program with optional prepared music, both null by default.
 */
package com.belnefen.lightcontrol.studio

data class StudioIncoming(
    val program: StudioProgram? = null,
    val prepared: StudioPreparedMusic? = null,
)
