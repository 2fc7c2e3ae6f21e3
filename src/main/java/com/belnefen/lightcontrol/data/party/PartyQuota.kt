/*
 * Immutable value that groups a party creation limit with its created and remaining counts.
 */
package com.belnefen.lightcontrol.data.party

data class PartyQuota(
    /** 名额上限 */
    val limit: Int,
    /** 已创建次数 */
    val created: Int,
    /** 剩余次数 */
    val remaining: Int,
)
