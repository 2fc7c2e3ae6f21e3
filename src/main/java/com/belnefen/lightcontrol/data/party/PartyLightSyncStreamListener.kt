/*
 * Stream callbacks; apart from early session rejection, they run on the stream thread.
 */
package com.belnefen.lightcontrol.data.party

interface PartyLightSyncStreamListener {
    fun onOpen()

    fun onEvent(event: PartyServerSentEvent)

    fun onError(code: String, message: String)

    fun onClosed()
}
