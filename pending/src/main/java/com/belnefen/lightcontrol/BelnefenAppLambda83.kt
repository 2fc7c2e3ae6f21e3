package com.belnefen.lightcontrol

import android.os.Handler
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository
import com.belnefen.lightcontrol.data.account.GrowthStore
import kotlin.jvm.functions.Function0

/**
 * Passes $mainHandler along with the balance state holders; work posted to a Handler runs on its
 * Looper's thread. BelnefenAppLambda87 captures these same eight references in the same order,
 * then adds $activeTab and $inventory.
 */
class BelnefenAppLambda83(
    val `$authRepository`: DefaultAuthRepository,
    val `$growthStore`: GrowthStore,
    val `$authToken`: MutableState<AuthSession?>,
    val `$balanceAda`: MutableState<Double?>,
    val `$balanceError`: MutableState<String?>,
    val `$accountRepository`: AccountRepository,
    val `$mainHandler`: Handler,
    val `$isBalanceLoading`: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() = BelnefenAppKt.`invokeLambda$83`(`$authRepository`, `$growthStore`, `$authToken`, `$balanceAda`, `$balanceError`, `$accountRepository`, `$mainHandler`, `$isBalanceLoading`)

    companion object {
        @JvmStatic
        fun create(`$authRepository`: DefaultAuthRepository, `$growthStore`: GrowthStore, `$authToken`: MutableState<AuthSession?>, `$balanceAda`: MutableState<Double?>, `$balanceError`: MutableState<String?>, `$accountRepository`: AccountRepository, `$mainHandler`: Handler, `$isBalanceLoading`: MutableState<Boolean>): BelnefenAppLambda83 = BelnefenAppLambda83(`$authRepository`, `$growthStore`, `$authToken`, `$balanceAda`, `$balanceError`, `$accountRepository`, `$mainHandler`, `$isBalanceLoading`)
    }
}
