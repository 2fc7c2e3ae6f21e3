/*
 * Immutable snapshot of the party room screen. Every field has a default, so PartyRealtimeView()
 * describes a room not yet joined, with no state, programs or ready entries.
 */
package com.belnefen.lightcontrol.data.party

data class PartyRealtimeView(
    val roomId: String = "",
    val owner: Boolean = false,
    val connected: Boolean = false,
    val connection: String = "尚未进入房间",
    val state: PartyRealtimeState? = null,
    val programs: List<PartyLocalProgram> = emptyList(),
    val ready: Set<String> = emptySet(),
    val library: String = "",
    val output: String = "等待房主灯光",
    val personalDelay: Int = 0,
    val minimized: Boolean = false,
    val journalMessage: String = "",
)
