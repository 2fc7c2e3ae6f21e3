package com.belnefen.lightcontrol.data.party

/**
 * Value holder whose equality compares id, name and date together.
 */
data class PartyBlockedUser(val id: String, val name: String, val date: String) {
    /** A block record: its own id, the blocked user's id, display name and account name, and when. */
    constructor(blockId: String, userId: String, name: String, accountName: String, date: String) :
        this(userId, name.ifBlank { accountName }, date)
}
