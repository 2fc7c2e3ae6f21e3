/*
 * Turns the auth repository, the SharedPreferences-backed session store and three nullable states
 * into a no-argument action. Each invoke calls BelnefenAppLambdaHost.lambda203 with all of them.
 * Unlike most neighbouring actions, it receives no Handler.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthSessionStore

class BelnefenAppLambda203(
    private val repository: DefaultAuthRepository,
    private val store: SharedPreferencesAuthSessionStore,
    private val state: MutableState<String?>,
    private val state2: MutableState<AuthSession?>,
    private val state3: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // state and state3 are both MutableState<String?>, so keep the names matched when editing
        // this call.
        BelnefenAppLambdaHost.lambda203(
            repository = repository,
            store = store,
            state = state,
            state2 = state2,
            state3 = state3,
        )
    }

    companion object {
        fun create(
            repository: DefaultAuthRepository,
            store: SharedPreferencesAuthSessionStore,
            state: MutableState<String?>,
            state2: MutableState<AuthSession?>,
            state3: MutableState<String?>,
        ): BelnefenAppLambda203 {
            return BelnefenAppLambda203(
                repository = repository,
                store = store,
                state = state,
                state2 = state2,
                state3 = state3,
            )
        }
    }
}
