/*
 * Binds the auth repository, the account repository, a Handler and four nullable Compose states
 * into a no-argument action. Each time it is invoked, it runs BelnefenAppLambdaHost.lambda2 with
 * all of them. The object keeps references rather than snapshots, so the host receives the live
 * state objects, not values captured when the action was built. create only forwards to the
 * constructor.
 */
package com.belnefen.lightcontrol

import android.os.Handler
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository

class BelnefenAppLambda2(
    private val state: MutableState<Int?>,
    private val repository: DefaultAuthRepository,
    private val state2: MutableState<String?>,
    private val state3: MutableState<Boolean?>,
    private val state4: MutableState<String?>,
    private val accountRepository: AccountRepository,
    private val handler: Handler,
) : () -> Unit {
    override fun invoke() {
        // state2 and state4 share the type MutableState<String?>, so only the argument names keep
        // them apart; swapping them would still compile.
        BelnefenAppLambdaHost.lambda2(
            state = state,
            repository = repository,
            state2 = state2,
            state3 = state3,
            state4 = state4,
            accountRepository = accountRepository,
            handler = handler,
        )
    }

    companion object {
        fun create(
            state: MutableState<Int?>,
            repository: DefaultAuthRepository,
            state2: MutableState<String?>,
            state3: MutableState<Boolean?>,
            state4: MutableState<String?>,
            accountRepository: AccountRepository,
            handler: Handler,
        ): BelnefenAppLambda2 {
            return BelnefenAppLambda2(
                state = state,
                repository = repository,
                state2 = state2,
                state3 = state3,
                state4 = state4,
                accountRepository = accountRepository,
                handler = handler,
            )
        }
    }
}
