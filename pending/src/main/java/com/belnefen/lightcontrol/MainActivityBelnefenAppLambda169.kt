/*
 * Captures a snapshot state list and three MutableState holders as a no-argument function,
 * forwarding them to lambda169 whenever it is invoked.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class MainActivityBelnefenAppLambda169(
    val list: SnapshotStateList<*>,
    val state: MutableState<*>,
    val state1: MutableState<*>,
    val state2: MutableState<*>
) : () -> Any? {
    /**
     * The list is held by reference, so lambda169 sees its contents as they are at call time, not
     * as they were when this object was created.
     */
    override fun invoke(): Any? {
        return lambda169(list,state,state1,state2,)
    }

    companion object {
        @JvmStatic
        fun create(
            list: SnapshotStateList<*>,
            state: MutableState<*>,
            state1: MutableState<*>,
            state2: MutableState<*>
        ): MainActivityBelnefenAppLambda169 {
            return MainActivityBelnefenAppLambda169(list,state,state1,state2,)
        }
    }
}
