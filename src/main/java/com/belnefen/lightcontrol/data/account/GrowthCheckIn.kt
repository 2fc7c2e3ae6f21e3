package com.belnefen.lightcontrol.data.account

/**
 * 签到记录
 */
data class GrowthCheckIn(
    val id: String,
    val date: String,
    val reward: Int,
    val streak: Int
)
