/*
 * Binds an auth repository, an account repository, a handler and three state holders, and forwards
 * all six to BelnefenAppLambdas.lambda77 when called.
 */
package com.belnefen.lightcontrol

import android.os.Handler
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository

class BelnefenLambda77(
    private val repository0: DefaultAuthRepository,
    private val state1: MutableState<Any?>,
    private val state2: MutableState<Any?>,
    private val state3: MutableState<Any?>,
    private val repository4: AccountRepository,
    private val handler5: Handler,
) : () -> Any? {
    /**
     * The three states share one type, so their order here must match lambda77's parameter order
     * exactly.
     */
    override fun invoke(): Any? = BelnefenAppLambdas.lambda77(repository0, state1, state2, state3, repository4, handler5)
}
