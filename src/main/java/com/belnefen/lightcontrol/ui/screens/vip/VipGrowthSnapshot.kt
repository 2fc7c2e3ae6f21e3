/*
 * Holds preformatted VIP growth display strings plus the index of the active level.
 */
package com.belnefen.lightcontrol.ui.screens.vip

data class VipGrowthSnapshot(
    val levelLabel: String,
    val pointsLine: String,
    val currentPoints: String,
    val nextLevel: String,
    val syncStatus: String,
    val accountSync: String,
    val activeLevelIndex: Int,
)
