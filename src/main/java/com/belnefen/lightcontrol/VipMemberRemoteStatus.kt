/*
 * Holds a remote member status snapshot where unknown numbers and labels stay null, sync texts
 * default empty, and rawReceived starts false.
 */
package com.belnefen.lightcontrol

data class VipMemberRemoteStatus(
    val levelLabel: String? = null,
    val totalPoints: Int? = null,
    val growthValue: Int? = null,
    val nextLevel: String? = null,
    val syncStatus: String = "",
    val accountSync: String = "",
    val activeLevelIndex: Int? = null,
    val rawReceived: Boolean = false
)
