/*
 * Callbacks for each poll's snapshot or error, invoked on the polling thread.
 */
package com.belnefen.lightcontrol.data.party

interface PartyLightSyncPollingListener {
    fun onSnapshot(state: PartyLightSyncState, config: PartyLightSyncConfig)
    fun onError(code: String, message: String)
}
