/*
 * Today's check-in state, with the claim and next-day rewards computed by GrowthSnapshot.reward
 * from the streak.
 */
package com.belnefen.lightcontrol.data.account

data class GrowthCheckInDay(
    val checkedToday: Boolean,
    val nextStreak: Int
) {
    val claimReward: Int get() = GrowthSnapshot.reward(nextStreak)
    val tomorrowReward: Int get() = GrowthSnapshot.reward(nextStreak + 1)
}
