package com.belnefen.lightcontrol

import android.os.Handler
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository
import com.belnefen.lightcontrol.data.account.GrowthStore
import kotlin.jvm.functions.Function0

/**
 * Extends the capture set of BelnefenAppLambda83 with $activeTab and $inventory, appended last.
 * The first eight parameters keep 83's order. invoke and create must pass all ten in exactly the
 * constructor order, because invokeLambda$87 takes them by position.
 */
class BelnefenAppLambda87(
    val `$authRepository`: DefaultAuthRepository,
    val `$growthStore`: GrowthStore,
    val `$authToken`: MutableState<AuthSession?>,
    val `$balanceAda`: MutableState<Double?>,
    val `$balanceError`: MutableState<String?>,
    val `$accountRepository`: AccountRepository,
    val `$mainHandler`: Handler,
    val `$isBalanceLoading`: MutableState<Boolean>,
    val `$activeTab`: MutableState<AppTab>,
    val `$inventory`: MutableState<List<InventoryItem>>
) : Function0<Unit> {
    override fun invoke() = BelnefenAppKt.`invokeLambda$87`(`$authRepository`, `$growthStore`, `$authToken`, `$balanceAda`, `$balanceError`, `$accountRepository`, `$mainHandler`, `$isBalanceLoading`, `$activeTab`, `$inventory`)

    companion object {
        @JvmStatic
        fun create(`$authRepository`: DefaultAuthRepository, `$growthStore`: GrowthStore, `$authToken`: MutableState<AuthSession?>, `$balanceAda`: MutableState<Double?>, `$balanceError`: MutableState<String?>, `$accountRepository`: AccountRepository, `$mainHandler`: Handler, `$isBalanceLoading`: MutableState<Boolean>, `$activeTab`: MutableState<AppTab>, `$inventory`: MutableState<List<InventoryItem>>): BelnefenAppLambda87 = BelnefenAppLambda87(`$authRepository`, `$growthStore`, `$authToken`, `$balanceAda`, `$balanceError`, `$accountRepository`, `$mainHandler`, `$isBalanceLoading`, `$activeTab`, `$inventory`)
    }
}
