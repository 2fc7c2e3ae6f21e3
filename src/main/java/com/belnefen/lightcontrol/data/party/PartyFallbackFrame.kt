/*
 * A fallback lighting frame, like a cue but with a fractional time.
 */
package com.belnefen.lightcontrol.data.party

data class PartyFallbackFrame(
    val at: Double,
    val color: Int,
    val effect: Int,
    val period: Int,
)
