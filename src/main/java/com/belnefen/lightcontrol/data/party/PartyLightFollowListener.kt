/*
 * Receives human-readable status text while the party room's lights are followed.
 */
package com.belnefen.lightcontrol.data.party

interface PartyLightFollowListener {
    fun onStatus(message: String)
}
