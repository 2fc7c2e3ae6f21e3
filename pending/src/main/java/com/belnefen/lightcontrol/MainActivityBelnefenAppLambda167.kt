/*
 * Turns lambda167 into a one-argument callback by fixing a flag and three state holders up front,
 * leaving the room summary to be supplied on each call.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class MainActivityBelnefenAppLambda167(
    val z: Boolean,
    val state: MutableState<*>,
    val state1: MutableState<*>,
    val state2: MutableState<*>
) : (Any?) -> Any? {
    /**
     * The as cast throws if p1 is null or not a PartyRoomSummary, so callers must always pass one.
     */
    override fun invoke(p1: Any?): Any? {
        return lambda167(z,state,state1,state2,p1 as PartyRoomSummary,)
    }

    companion object {
        @JvmStatic
        fun create(
            z: Boolean,
            state: MutableState<*>,
            state1: MutableState<*>,
            state2: MutableState<*>
        ): MainActivityBelnefenAppLambda167 {
            return MainActivityBelnefenAppLambda167(z,state,state1,state2,)
        }
    }
}
