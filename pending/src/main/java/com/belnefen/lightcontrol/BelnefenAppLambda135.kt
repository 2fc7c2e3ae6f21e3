/*
 * Packages three state holders as a no-argument callback that hands them to resetAccountInput each
 * time it is invoked.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class BelnefenAppLambda135(
    val state0: MutableState<String>,
    val state1: MutableState<String?>,
    val state2: MutableState<AccountProfile?>,
) : Function0<Unit> {
    /**
     * The holders themselves are passed, so the target works on their current contents.
     */
    override fun invoke() = resetAccountInput(state0,state1,state2)

    companion object {
        fun create(
            state0: MutableState<String>,
            state1: MutableState<String?>,
            state2: MutableState<AccountProfile?>,
        ): BelnefenAppLambda135 = BelnefenAppLambda135(state0,state1, state2)
    }
}
