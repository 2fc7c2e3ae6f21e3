/*
 * Bundles the claim-related references into a no-argument callback that forwards them, in
 * constructor order, to BelnefenAppKt.invokeLambda$85. The CoroutineScope and Context are only
 * stored, so their lifetime stays with whoever built the instance. If that scope is cancelled
 * before invoke, the target receives an already cancelled scope.
 */
package com.belnefen.lightcontrol

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository
import com.belnefen.lightcontrol.data.account.GrowthStore
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.functions.Function0

class BelnefenAppLambda85(
    val `$context`: Context,
    val `$authRepository`: DefaultAuthRepository,
    val `$growthStore`: GrowthStore,
    val `$scope`: CoroutineScope,
    val `$authToken`: MutableState<AuthSession?>,
    val `$balanceAda`: MutableState<Double?>,
    val `$accountRepository`: AccountRepository,
    val `$claimError`: MutableState<String?>,
    val `$claimBusy`: MutableState<Boolean>
) : Function0<Unit> {
    /**
     * $claimBusy and $claimError are passed as holders, so any update the target makes shows up
     * wherever those holders are read.
     */
    override fun invoke() = BelnefenAppKt.`invokeLambda$85`(`$context`, `$authRepository`, `$growthStore`, `$scope`, `$authToken`, `$balanceAda`, `$accountRepository`, `$claimError`, `$claimBusy`)

    companion object {
        @JvmStatic
        fun create(`$context`: Context, `$authRepository`: DefaultAuthRepository, `$growthStore`: GrowthStore, `$scope`: CoroutineScope, `$authToken`: MutableState<AuthSession?>, `$balanceAda`: MutableState<Double?>, `$accountRepository`: AccountRepository, `$claimError`: MutableState<String?>, `$claimBusy`: MutableState<Boolean>): BelnefenAppLambda85 = BelnefenAppLambda85(`$context`, `$authRepository`, `$growthStore`, `$scope`, `$authToken`, `$balanceAda`, `$accountRepository`, `$claimError`, `$claimBusy`)
    }
}
