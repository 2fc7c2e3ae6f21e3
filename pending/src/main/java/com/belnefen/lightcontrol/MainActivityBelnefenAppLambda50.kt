/*
 * Stores five values and, on each invoke, passes them in the same order to belnefenAppLambda50.
 * create is a static factory with the same parameter list.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthSessionStore

/**
 * Binds the auth repository, an optional session store and three states for belnefenAppLambda50.
 * sessionStore may be null and is forwarded without a check.
 */
class MainActivityBelnefenAppLambda50(
    val `$authRepository`: DefaultAuthRepository,
    val `$sessionStore`: SharedPreferencesAuthSessionStore?,
    val `$isAdmin`: MutableState<Boolean?>,
    val `$cancelPressed`: MutableState<Boolean>,
    val `$loginInProgress`: MutableState<Boolean>
) : Function0<Unit> {
    /**
     * The three states follow the two auth objects in constructor order. isAdmin is
     * MutableState<Boolean?>, while cancelPressed and loginInProgress are both
     * MutableState<Boolean>, so swapping those last two would still compile.
     */
    override fun invoke() {
        belnefenAppLambda50(
            `$authRepository`,
            `$sessionStore`,
            `$isAdmin`,
            `$cancelPressed`,
            `$loginInProgress`
        )
    }

    companion object {
        @JvmStatic
        fun create(
            `$authRepository`: DefaultAuthRepository,
            `$sessionStore`: SharedPreferencesAuthSessionStore?,
            `$isAdmin`: MutableState<Boolean?>,
            `$cancelPressed`: MutableState<Boolean>,
            `$loginInProgress`: MutableState<Boolean>
        ): MainActivityBelnefenAppLambda50 = MainActivityBelnefenAppLambda50(
            `$authRepository`,
            `$sessionStore`,
            `$isAdmin`,
            `$cancelPressed`,
            `$loginInProgress`
        )
    }
}
