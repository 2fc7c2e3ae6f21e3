/*
 * Holds one server-sent event: an optional event name and its data text.
 */
package com.belnefen.lightcontrol.data.party

data class PartyServerSentEvent(
    val event: String?,
    val data: String,
)
