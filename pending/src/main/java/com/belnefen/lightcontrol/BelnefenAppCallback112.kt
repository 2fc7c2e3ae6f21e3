/*
 * Captures a box scope, a remembered device, a context, two repositories, a handler and one state
 * holder. It then acts as a three-argument function that passes all of them, followed by its own
 * arguments, to MainActivityBelnefenAppDispatch.callback112.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository
import com.belnefen.lightcontrol.devices.RememberedDevice

class BelnefenAppCallback112(
    val scope: BoxScope,
    val device: RememberedDevice,
    val context: Context,
    val repository: DefaultAuthRepository,
    val handler: Handler,
    val accountRepository: AccountRepository,
    val state: MutableState<*>,
) : (String, Int?, String) -> Any? {
    /**
     * The seven captured values go first and message, code and accountId go last, in exactly this
     * order. code may be null and is passed on as is. The dispatch result is returned unchanged.
     */
    override fun invoke(message: String, code: Int?, accountId: String): Any? =
        MainActivityBelnefenAppDispatch.callback112(scope, device, context, repository, handler, accountRepository, state, message, code, accountId)

    companion object {
        @JvmStatic
        fun create(
            scope: BoxScope,
            device: RememberedDevice,
            context: Context,
            repository: DefaultAuthRepository,
            handler: Handler,
            accountRepository: AccountRepository,
            state: MutableState<*>,
        ): BelnefenAppCallback112 = BelnefenAppCallback112(scope, device, context, repository, handler, accountRepository, state)
    }
}
