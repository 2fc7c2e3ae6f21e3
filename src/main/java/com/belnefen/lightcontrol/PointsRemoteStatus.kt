/*
 * Carries remote points state; the numeric and flag fields default to null and the status text to
 * empty.
 */
package com.belnefen.lightcontrol

data class PointsRemoteStatus(
    val totalPoints: Int? = null,
    val signedToday: Boolean? = null,
    val consecutiveDays: Int? = null,
    val tomorrowReward: Int? = null,
    val statusText: String = "",
)
