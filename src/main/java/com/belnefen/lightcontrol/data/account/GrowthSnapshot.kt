/*
 * Models one owner's points, growth value and daily check-in streak, built from a server JSON
 * payload by read, and derives check-in state for the current UTC day. read parses every field
 * strictly, keeps the newest 60 check-ins and orders ledger entries newest first. checkInDay
 * compares the stored last check-in date with today and yesterday to decide whether today is done
 * and what streak the next check-in would reach.
 */
package com.belnefen.lightcontrol.data.account

import java.time.Instant
import org.json.JSONObject

data class GrowthSnapshot(
    val owner: String = "",
    val points: Int = 0,
    val growth: Int = 0,
    val streak: Int = 0,
    val lastDate: String = "",
    val history: List<GrowthCheckIn> = emptyList(),
    val ledger: List<GrowthLedger> = emptyList(),
    val cached: Boolean = false,
    val available: Boolean = false,
) {
    val level get() = GrowthLevel.forGrowth(growth)
    val checkedToday get() = checkInDay().checkedToday
    val nextStreak get() = checkInDay().nextStreak

    fun checkInDay(
        at: Instant = Instant.now(),
    ): GrowthCheckInDay {
        val today = checkInBusinessDate(at)
        // Plain string comparison, so lastDate must use the ISO yyyy-MM-dd form that
        // LocalDate.toString produces.
        val checkedToday = lastDate == today.toString()
        val nextStreak = when {
            checkedToday -> streak
            // Example: streak 4 with lastDate yesterday gives 5, while a gap of two days or more
            // falls back to 1.
            lastDate == today.minusDays(1).toString() -> streak + 1
            else -> 1
        }
        return GrowthCheckInDay(checkedToday, nextStreak)
    }

    fun checkInStatusText(
        day: GrowthCheckInDay = checkInDay(),
    ): String {
        val checked = if (day.checkedToday) "今日已签到" else "今日未签到"
        return "积分 $points · $checked · 连续 $streak 天"
    }

    companion object {
        /**
         * Reward for one check-in by streak: 3 gives 3, 10 gives 5, 20 gives 7, and zero or
         * negative gives 0.
         */
        fun reward(streak: Int): Int = when {
            streak <= 0 -> 0
            streak <= 4 -> streak
            streak <= 13 -> 5
            else -> 7
        }

        fun read(owner: String, payload: JSONObject, cached: Boolean = false): GrowthSnapshot {
            AccountReceipts.points(payload)
            // The get calls throw JSONException on a missing or mistyped key, so a partial payload
            // fails the whole read.
            val history = payload.getJSONArray("checkInHistory")
            val ledger = payload.getJSONArray("ledger")
            val totalPoints = payload.getInt("totalPoints")
            // Prefers growthValue, then growth, then 0.
            val growth = payload.optInt("growthValue", payload.optInt("growth"))
            val streak = payload.getInt("checkInStreak")
            val lastDate = payload.getString("lastCheckInDate")
            val checkIns = (0 until history.length()).map { index ->
                val item = history.getJSONObject(index)
                GrowthCheckIn(
                    item.getString("id"),
                    item.getString("dateKey"),
                    item.getInt("reward"),
                    item.getInt("streak"),
                )
            }.sortedByDescending { it.date }.take(60)
            val entries = (0 until ledger.length()).map { index ->
                val item = ledger.getJSONObject(index)
                GrowthLedger(
                    item.getString("id"),
                    item.getString("type"),
                    item.getString("title"),
                    item.getInt("amount"),
                    item.getInt("growth"),
                    item.getString("dateKey"),
                    item.getString("createdAt"),
                    item.getInt("balanceAfter"),
                    item.getInt("growthAfter"),
                    item.getString("source"),
                )
            }.sortedByDescending { it.createdAt }
            return GrowthSnapshot(
                owner = owner,
                points = totalPoints,
                growth = growth,
                streak = streak,
                lastDate = lastDate,
                history = checkIns,
                ledger = entries,
                cached = cached,
                available = true,
            )
        }
    }
}
