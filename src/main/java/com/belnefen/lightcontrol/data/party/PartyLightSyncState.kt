/*
 * Party light state for one room; every field except roomId has a default value.
 */
package com.belnefen.lightcontrol.data.party

data class PartyLightSyncState(
    val mode: String = "房间灯光",
    val colorHex: String = "#8B5CF6",
    val scope: String = "all",
    val ownerOnlyControl: Boolean = true,
    val updatedAt: String = "",
    val source: String = "party",
    val roomId: String,
)
