package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

/**
 * Same shape as BelnefenAppLambda140 but forwards to onSecondaryAccountInputChanged. Keep each
 * argument order matching its own target.
 */
class BelnefenAppLambda143(
    val state0: MutableState<String>,
    val state1: MutableState<String?>,
    val state2: MutableState<AccountProfile?>,
) : Function1<String, Unit> {
    override fun invoke(p0: String) = onSecondaryAccountInputChanged(state0,state1,state2,p0)

    companion object {
        fun create(
            state0: MutableState<String>,
            state1: MutableState<String?>,
            state2: MutableState<AccountProfile?>,
        ): BelnefenAppLambda143 = BelnefenAppLambda143(state0,state1, state2)
    }
}
