package com.belnefen.lightcontrol

/**
 * Counts and user message for one write to the selected targets.
 */
private data class LightWriteDispatchResult(
    val selectedTargets: Int,
    val sentTargets: Int,
    val failedTargets: Int,
    val message: String,
    val success: Boolean,
)
