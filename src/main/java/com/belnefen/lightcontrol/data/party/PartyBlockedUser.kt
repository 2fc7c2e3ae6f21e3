package com.belnefen.lightcontrol.data.party

/**
 * Value holder whose equality compares id, name and date together.
 */
data class PartyBlockedUser(val id: String, val name: String, val date: String)
