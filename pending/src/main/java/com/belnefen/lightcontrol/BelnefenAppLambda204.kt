/*
 * Binds the auth repository, the SharedPreferences session store and eight Compose states into a
 * no-argument action; each invoke hands the same references to BelnefenAppLambdaHost.lambda204 and
 * returns Unit. Its first five captures match BelnefenAppLambda203 in name and type. It adds a
 * Boolean?, a String?, a Set<String>, an Int? and another String? state.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthSessionStore

class BelnefenAppLambda204(
    private val repository: DefaultAuthRepository,
    private val store: SharedPreferencesAuthSessionStore,
    private val state: MutableState<String?>,
    private val state2: MutableState<AuthSession?>,
    private val state3: MutableState<String?>,
    private val state4: MutableState<Boolean?>,
    private val state5: MutableState<String?>,
    private val state6: MutableState<Set<String>>,
    private val state7: MutableState<Int?>,
    private val state8: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Four arguments are MutableState<String?> (state, state3, state5, state8), so the
        // compiler cannot catch a mix-up among them; only the names keep each one in place.
        BelnefenAppLambdaHost.lambda204(
            repository = repository,
            store = store,
            state = state,
            state2 = state2,
            state3 = state3,
            state4 = state4,
            state5 = state5,
            state6 = state6,
            state7 = state7,
            state8 = state8,
        )
    }

    companion object {
        fun create(
            repository: DefaultAuthRepository,
            store: SharedPreferencesAuthSessionStore,
            state: MutableState<String?>,
            state2: MutableState<AuthSession?>,
            state3: MutableState<String?>,
            state4: MutableState<Boolean?>,
            state5: MutableState<String?>,
            state6: MutableState<Set<String>>,
            state7: MutableState<Int?>,
            state8: MutableState<String?>,
        ): BelnefenAppLambda204 {
            return BelnefenAppLambda204(
                repository = repository,
                store = store,
                state = state,
                state2 = state2,
                state3 = state3,
                state4 = state4,
                state5 = state5,
                state6 = state6,
                state7 = state7,
                state8 = state8,
            )
        }
    }
}
