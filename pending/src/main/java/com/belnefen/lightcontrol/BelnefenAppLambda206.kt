/*
 * Wraps a nullable Int state, a nullable Boolean state, the auth repository, a Handler and the
 * SharedPreferences session store into a no-argument action. Each invoke passes them all to
 * BelnefenAppLambdaHost.lambda206. Every captured value has its own type, so a misplaced argument
 * in this call or in create fails to compile rather than misrouting a state. create mirrors the
 * constructor.
 */
package com.belnefen.lightcontrol

import android.os.Handler
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthSessionStore

class BelnefenAppLambda206(
    private val state: MutableState<Int?>,
    private val state2: MutableState<Boolean?>,
    private val repository: DefaultAuthRepository,
    private val handler: Handler,
    private val store: SharedPreferencesAuthSessionStore,
) : () -> Unit {
    override fun invoke() {
        BelnefenAppLambdaHost.lambda206(
            state = state,
            state2 = state2,
            repository = repository,
            handler = handler,
            store = store,
        )
    }

    companion object {
        fun create(
            state: MutableState<Int?>,
            state2: MutableState<Boolean?>,
            repository: DefaultAuthRepository,
            handler: Handler,
            store: SharedPreferencesAuthSessionStore,
        ): BelnefenAppLambda206 {
            return BelnefenAppLambda206(
                state = state,
                state2 = state2,
                repository = repository,
                handler = handler,
                store = store,
            )
        }
    }
}
