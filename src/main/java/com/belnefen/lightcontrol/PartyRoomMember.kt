/*
 * Holds a member's id, name and role as plain strings within the module.
 */
package com.belnefen.lightcontrol

internal data class PartyRoomMember(
    val id: String,
    val name: String,
    val role: String
)
