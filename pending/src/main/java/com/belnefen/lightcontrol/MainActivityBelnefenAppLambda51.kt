/*
 * Acts as a stored call: create or the constructor fixes ten arguments, and every invoke runs
 * belnefenAppLambda51 with them and returns nothing. The callee reads the state holders' contents
 * when it runs. The repository and sessionStore references stay as they were at construction.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthSessionStore

/**
 * Has the same first five captures as MainActivityBelnefenAppLambda50, plus five more Boolean
 * states. All ten are forwarded to belnefenAppLambda51.
 */
class MainActivityBelnefenAppLambda51(
    val `$authRepository`: DefaultAuthRepository,
    val `$sessionStore`: SharedPreferencesAuthSessionStore?,
    val `$isAdmin`: MutableState<Boolean?>,
    val `$cancelPressed`: MutableState<Boolean>,
    val `$loginInProgress`: MutableState<Boolean>,
    val `$confirmInProgress`: MutableState<Boolean>,
    val `$isConfirmingState`: MutableState<Boolean>,
    val `$confirmCancelPressed`: MutableState<Boolean>,
    val `$waitingConfirmTimedOut`: MutableState<Boolean>,
    val `$hasSavedToken`: MutableState<Boolean>
) : Function0<Unit> {
    /**
     * From cancelPressed to hasSavedToken there are seven MutableState<Boolean> holders in a row.
     * For these, the order here, not the types, decides which holder reaches which parameter.
     */
    override fun invoke() {
        belnefenAppLambda51(
            `$authRepository`,
            `$sessionStore`,
            `$isAdmin`,
            `$cancelPressed`,
            `$loginInProgress`,
            `$confirmInProgress`,
            `$isConfirmingState`,
            `$confirmCancelPressed`,
            `$waitingConfirmTimedOut`,
            `$hasSavedToken`
        )
    }

    companion object {
        @JvmStatic
        fun create(
            `$authRepository`: DefaultAuthRepository,
            `$sessionStore`: SharedPreferencesAuthSessionStore?,
            `$isAdmin`: MutableState<Boolean?>,
            `$cancelPressed`: MutableState<Boolean>,
            `$loginInProgress`: MutableState<Boolean>,
            `$confirmInProgress`: MutableState<Boolean>,
            `$isConfirmingState`: MutableState<Boolean>,
            `$confirmCancelPressed`: MutableState<Boolean>,
            `$waitingConfirmTimedOut`: MutableState<Boolean>,
            `$hasSavedToken`: MutableState<Boolean>
        ): MainActivityBelnefenAppLambda51 = MainActivityBelnefenAppLambda51(
            `$authRepository`,
            `$sessionStore`,
            `$isAdmin`,
            `$cancelPressed`,
            `$loginInProgress`,
            `$confirmInProgress`,
            `$isConfirmingState`,
            `$confirmCancelPressed`,
            `$waitingConfirmTimedOut`,
            `$hasSavedToken`
        )
    }
}
