/*
 * Captures thirty-three values so that a single no-argument call can run
 * BelnefenAppLambdas.lambda78 with all of them: three repositories, a session store, a context, a
 * handler, four int counters and twenty-three state holders. The instance holds no logic of its
 * own and keeps every reference for as long as it lives. Any reading or writing of the state
 * happens inside the target.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthSessionStore
import com.belnefen.lightcontrol.data.account.AccountRepository
import com.belnefen.lightcontrol.data.party.PartyRepository

/**
 * Fields are val, so each instance keeps the same objects for its whole life. To pass different
 * states, build a new instance rather than changing this one.
 */
class BelnefenLambda78(
    private val repository0: DefaultAuthRepository,
    private val store1: SharedPreferencesAuthSessionStore,
    private val context2: Context,
    private val state3: MutableState<Any?>,
    private val state4: MutableState<Any?>,
    private val state5: MutableState<Any?>,
    private val counter6: MutableIntState,
    private val state7: MutableState<Any?>,
    private val state8: MutableState<Any?>,
    private val repository9: PartyRepository,
    private val state10: MutableState<Any?>,
    private val state11: MutableState<Any?>,
    private val state12: MutableState<Any?>,
    private val state13: MutableState<Any?>,
    private val state14: MutableState<Any?>,
    private val counter15: MutableIntState,
    private val state16: MutableState<Any?>,
    private val state17: MutableState<Any?>,
    private val state18: MutableState<Any?>,
    private val state19: MutableState<Any?>,
    private val repository20: AccountRepository,
    private val handler21: Handler,
    private val state22: MutableState<Any?>,
    private val counter23: MutableIntState,
    private val state24: MutableState<Any?>,
    private val state25: MutableState<Any?>,
    private val state26: MutableState<Any?>,
    private val state27: MutableState<Any?>,
    private val state28: MutableState<Any?>,
    private val state29: MutableState<Any?>,
    private val state30: MutableState<Any?>,
    private val counter31: MutableIntState,
    private val state32: MutableState<Any?>,
) : () -> Any? {
    // Order here is the contract, because the target receives values positionally. The compiler
    // cannot tell the four MutableIntState counters apart, nor the twenty-three MutableState<Any?>
    // holders, so a misplaced one compiles silently. The returned Any? is whatever lambda78
    // returns, passed through untouched.
    override fun invoke(): Any? = BelnefenAppLambdas.lambda78(repository0, store1, context2, state3, state4, state5, counter6, state7, state8, repository9, state10, state11, state12, state13, state14, counter15, state16, state17, state18, state19, repository20, handler21, state22, counter23, state24, state25, state26, state27, state28, state29, state30, counter31, state32)
}
