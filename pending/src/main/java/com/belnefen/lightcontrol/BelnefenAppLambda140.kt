/*
 * Turns three state holders into a String callback; each received string is forwarded with them to
 * onPrimaryAccountInputChanged.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class BelnefenAppLambda140(
    val state0: MutableState<String>,
    val state1: MutableState<String?>,
    val state2: MutableState<AccountProfile?>,
) : Function1<String, Unit> {
    /**
     * MutableState is invariant, so state0 and state1 cannot be swapped: one holds String, the
     * other String?.
     */
    override fun invoke(p0: String) = onPrimaryAccountInputChanged(state0,state1,state2,p0)

    companion object {
        fun create(
            state0: MutableState<String>,
            state1: MutableState<String?>,
            state2: MutableState<AccountProfile?>,
        ): BelnefenAppLambda140 = BelnefenAppLambda140(state0,state1, state2)
    }
}
