/*
 * Counts of targeted, sent and failed devices for one light write, plus its outcome message.
 */
package com.belnefen.lightcontrol

internal data class LightWriteDispatchResult(
    val selectedTargets: Int,
    val sentTargets: Int,
    val failedTargets: Int,
    val message: String,
    val success: Boolean,
)
