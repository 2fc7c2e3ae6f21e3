/*
 * Groups three integer counters in a file-private data class compared by value.
 */
package com.belnefen.lightcontrol

private data class PointsLocalGrowthSummary(
    val dailyOpenCount: Int,
    val lightOperationCount: Int,
    val broadcastSyncCount: Int
)
