/*
 * Builds a no-argument action from the auth repository, one nullable String state, the account
 * repository and a Handler; each invoke forwards those four to BelnefenAppLambdaHost.lambda207.
 * Captured objects are shared with the code that created them, so the String state here is the
 * same instance other holders read and write. create returns a new instance with the given
 * arguments.
 */
package com.belnefen.lightcontrol

import android.os.Handler
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository

class BelnefenAppLambda207(
    private val repository: DefaultAuthRepository,
    private val state: MutableState<String?>,
    private val accountRepository: AccountRepository,
    private val handler: Handler,
) : () -> Unit {
    override fun invoke() {
        BelnefenAppLambdaHost.lambda207(
            repository = repository,
            state = state,
            accountRepository = accountRepository,
            handler = handler,
        )
    }

    companion object {
        fun create(
            repository: DefaultAuthRepository,
            state: MutableState<String?>,
            accountRepository: AccountRepository,
            handler: Handler,
        ): BelnefenAppLambda207 {
            return BelnefenAppLambda207(
                repository = repository,
                state = state,
                accountRepository = accountRepository,
                handler = handler,
            )
        }
    }
}
