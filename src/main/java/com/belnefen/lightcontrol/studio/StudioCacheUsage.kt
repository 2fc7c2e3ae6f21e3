/*
 * Byte totals and open task count returned by StudioCacheControl usage and clear.
 */
package com.belnefen.lightcontrol.studio

data class StudioCacheUsage(
    val reclaimableBytes: Long,
    val protectedBytes: Long,
    val activeTasks: Int,
)
