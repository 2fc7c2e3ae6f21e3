/*
 * A sync update is either a light state or a config, so when-matching can be exhaustive.
 */
package com.belnefen.lightcontrol.data.party

sealed interface PartyLightSyncUpdate {
    data class Light(val state: PartyLightSyncState) : PartyLightSyncUpdate
    data class Config(val config: PartyLightSyncConfig) : PartyLightSyncUpdate
}
