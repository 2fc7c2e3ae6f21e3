/*
 * Binds a no-argument function and four state holders into a String callback that hands them, plus
 * the received string, to submitAccountInput.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class BelnefenAppLambda14(
    val function: () -> Unit,
    val state0: MutableState<String?>,
    val state1: MutableState<AccountProfile?>,
    val state2: MutableState<Boolean>,
    val state3: MutableState<String>,
) : Function1<String, Unit> {
    /**
     * The received string goes last, after the captured function and holders.
     */
    override fun invoke(p0: String) = submitAccountInput(function,state0,state1,state2,state3,p0)

    companion object {
        fun create(
            function: () -> Unit,
            state0: MutableState<String?>,
            state1: MutableState<AccountProfile?>,
            state2: MutableState<Boolean>,
            state3: MutableState<String>,
        ): BelnefenAppLambda14 = BelnefenAppLambda14(function,state0, state1, state2, state3)
    }
}
