/*
 * Six fixed growth tiers with exclusive upper bounds, plus a lookup of the tier for a growth
 * value.
 */
package com.belnefen.lightcontrol.data.account

/**
 * 成长等级
 */
data class GrowthLevel(
    val number: Int,
    val title: String,
    val minimum: Int,
    val maximum: Int?
) {
    val label: String get() = "LV.$number $title"
    /**
     * Maximum is exclusive, so the tier from 80 to 180 shows as 80–179, and a null maximum shows
     * as minimum+.
     */
    val range: String get() = maximum?.let { "$minimum–${it - 1}" } ?: "$minimum+"

    companion object {
        val all: List<GrowthLevel> = listOf(
            GrowthLevel(1, "初光成长", 0, 80),
            GrowthLevel(2, "微光成长", 80, 180),
            GrowthLevel(3, "星点成长", 180, 360),
            GrowthLevel(4, "星河成长", 360, 600),
            GrowthLevel(5, "耀光成长", 600, 900),
            GrowthLevel(6, "极光成长", 900, null)
        )

        fun forGrowth(value: Int): GrowthLevel {
            // Needs ascending minimums: 200 matches tiers 1 to 3 and takes 3, and negative values
            // fall back to tier 1.
            return all.lastOrNull { value >= it.minimum } ?: all.first()
        }
    }
}
