/*
 * One lighting cue: a time, a color, an effect and a period.
 */
package com.belnefen.lightcontrol.data.party

data class PartyCue(val time: Int, val color: Int, val effect: Int, val period: Int)
