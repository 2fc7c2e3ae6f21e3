/*
 * Holds a party program with its bytes, optional audio file and audioStart.
 */
package com.belnefen.lightcontrol.data.party

import java.io.File

data class PartyLocalProgram(
    val id: String,
    val localId: String,
    val program: PartyProgram,
    val bytes: ByteArray,
    val audio: File?,
    val audioStart: Int,
)
