/*
 * Decides whether a light protocol profile can use the A3 channel and rewrites it to match.
 * applying swaps in the fixed service and write UUIDs and drops notify characteristics when an
 * identity is present, not blocked and the profile qualifies. verified first derives that identity
 * from an advertisement.
 */
package com.belnefen.lightcontrol.protocol

import java.util.UUID

object A3Channel {
    val service: UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb")
    val write: UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb")
    val notify: UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb")

    fun supports(profile: LightProtocolProfile): Boolean =
        profile.commandKey == "zengge" || profile.controlTemplate?.type == "zengge_a3_frame_v1"

    /**
     * Every other case still returns a copy, so a3Identity is reset to null and a3Blocked takes
     * the passed flag.
     */
    fun applying(
        identity: A3Identity?,
        profile: LightProtocolProfile,
        blocked: Boolean = false,
    ): LightProtocolProfile =
        if (identity != null && !blocked && supports(profile)) profile.copy(
            serviceUuid = service, serviceUuids = listOf(service),
            writeCharacteristics = listOf(write), notifyCharacteristicUuids = emptyList(),
            notifyCharacteristicUuid = null, a3Identity = identity, a3Blocked = false,
        ) else profile.copy(a3Identity = null, a3Blocked = blocked)

    fun verified(profile: LightProtocolProfile, ad: BleAdvertisement): LightProtocolProfile {
        if (!supports(profile)) return profile
        val identity = A3Identity.fromAdvertisement(ad) ?: return profile
        return applying(identity, profile)
    }
}
