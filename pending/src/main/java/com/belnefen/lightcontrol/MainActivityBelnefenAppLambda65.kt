/*
 * Stands in for a pending belnefenAppLambda65 call: create captures nine arguments, and each
 * invoke passes them on with no return value. Because the fields are val, every run uses the same
 * holders, repositories and Handler.
 */
package com.belnefen.lightcontrol

import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository

/**
 * Captures two MutableIntState counters alongside the screen, confirm snapshot, device id and
 * admin states for belnefenAppLambda65. The counters are shared holder objects, so a change the
 * callee makes is seen by everyone holding them.
 */
class MainActivityBelnefenAppLambda65(
    val `$confirmAttemptCount`: MutableIntState,
    val `$currentScreen`: MutableState<String>,
    val `$authRepository`: DefaultAuthRepository,
    val `$preConfirmSnapshot`: MutableState<AuthSessionSnapshot?>,
    val `$preConfirmDeviceId`: MutableState<String?>,
    val `$postConfirmFailureCount`: MutableIntState,
    val `$isAdmin`: MutableState<Boolean?>,
    val `$accountRepository`: AccountRepository?,
    val `$this_setContent`: Handler,
) : Function0<Unit> {
    /**
     * confirmAttemptCount and postConfirmFailureCount share the MutableIntState type. Swapping
     * them would still compile but would send each counter to the other's parameter.
     * preConfirmDeviceId is the only MutableState<String?>, so the compiler does catch a misplaced
     * one of those.
     */
    override fun invoke() {
        belnefenAppLambda65(
            `$confirmAttemptCount`,
            `$currentScreen`,
            `$authRepository`,
            `$preConfirmSnapshot`,
            `$preConfirmDeviceId`,
            `$postConfirmFailureCount`,
            `$isAdmin`,
            `$accountRepository`,
            `$this_setContent`,
        )
    }

    companion object {
        @JvmStatic
        fun create(
            `$confirmAttemptCount`: MutableIntState,
            `$currentScreen`: MutableState<String>,
            `$authRepository`: DefaultAuthRepository,
            `$preConfirmSnapshot`: MutableState<AuthSessionSnapshot?>,
            `$preConfirmDeviceId`: MutableState<String?>,
            `$postConfirmFailureCount`: MutableIntState,
            `$isAdmin`: MutableState<Boolean?>,
            `$accountRepository`: AccountRepository?,
            `$this_setContent`: Handler,
        ): MainActivityBelnefenAppLambda65 {
            // Returns a new object on each call without checking its arguments. A null
            // accountRepository is kept and forwarded as it is.
            return MainActivityBelnefenAppLambda65(
                `$confirmAttemptCount`,
                `$currentScreen`,
                `$authRepository`,
                `$preConfirmSnapshot`,
                `$preConfirmDeviceId`,
                `$postConfirmFailureCount`,
                `$isAdmin`,
                `$accountRepository`,
                `$this_setContent`,
            )
        }
    }
}
