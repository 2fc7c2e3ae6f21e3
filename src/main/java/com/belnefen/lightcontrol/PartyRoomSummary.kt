/*
 * Carries one party room's display and settings data, where only id, name, hostName, isPrivate,
 * onlineCount and capacity lack defaults, and the last two may be null. isOwnedBy returns false
 * whenever hostUserId is null, even when the given userId is also null.
 */
package com.belnefen.lightcontrol

import com.belnefen.lightcontrol.data.party.PartyCoverStatus

data class PartyRoomSummary(
    val id: String,
    val name: String,
    val hostName: String,
    val isPrivate: Boolean,
    val onlineCount: Int?,
    val capacity: Int?,
    val hostUserId: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val isMine: Boolean = false,
    val allowLightFollow: Boolean = true,
    val notice: String = "欢迎进入房间，跟随房主一起点亮现场氛围。",
    val password: String = "",
    val coverAsset: String = "",
    val coverStatus: PartyCoverStatus = PartyCoverStatus()
) {
    /** Whether the signed-in user (by id) hosts this room. */
    fun isOwnedBy(userId: String?): Boolean = hostUserId != null && hostUserId == userId
}
