/*
 * Packages nineteen captured values (a fixed string, two repositories, a context, a handler, one
 * int counter and thirteen state holders) as a no-argument function. Calling it runs
 * BelnefenAppLambdas.lambda68 with those values and returns its result.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository

class BelnefenLambda68(
    private val text0: String,
    private val state1: MutableState<Any?>,
    private val state2: MutableState<Any?>,
    private val repository3: DefaultAuthRepository,
    private val context4: Context,
    private val state5: MutableState<Any?>,
    private val state6: MutableState<Any?>,
    private val state7: MutableState<Any?>,
    private val state8: MutableState<Any?>,
    private val state9: MutableState<Any?>,
    private val counter10: MutableIntState,
    private val state11: MutableState<Any?>,
    private val state12: MutableState<Any?>,
    private val state13: MutableState<Any?>,
    private val state14: MutableState<Any?>,
    private val repository15: AccountRepository,
    private val handler16: Handler,
    private val state17: MutableState<Any?>,
    private val state18: MutableState<Any?>,
) : () -> Any? {
    /**
     * Arguments go in constructor order. Most of them share the type MutableState<Any?>, so
     * swapping two in either list still compiles but hands the target the wrong state. The states
     * are passed as references, so the target sees their values as they stand at call time, not at
     * construction.
     */
    override fun invoke(): Any? = BelnefenAppLambdas.lambda68(text0, state1, state2, repository3, context4, state5, state6, state7, state8, state9, counter10, state11, state12, state13, state14, repository15, handler16, state17, state18)
}
