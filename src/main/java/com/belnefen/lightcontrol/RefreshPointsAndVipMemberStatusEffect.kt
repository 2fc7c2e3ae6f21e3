/*
 * Runs two account refreshes, in a fixed order, as one suspending callable: first the points
 * status used for check-in, then the VIP member status. Each step gets the dependencies and state
 * holders captured at construction. Both steps share the same authRepository, authSessionState,
 * accountRepository and mainHandler. Only the points step receives growthStore and the check-in
 * and account API status holders.
 */
package com.belnefen.lightcontrol

import android.os.Handler

import androidx.compose.runtime.MutableState

import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository
import com.belnefen.lightcontrol.data.account.GrowthStore

import kotlinx.coroutines.CoroutineScope

/**
 * Its type is a suspending function that takes a CoroutineScope, which is the shape of block that
 * LaunchedEffect accepts, so an instance can be handed over as such a block.
 */
internal class RefreshPointsAndVipMemberStatusEffect(
    private val authRepository: DefaultAuthRepository,
    private val growthStore: GrowthStore,
    private val authSessionState: MutableState<AuthSessionSnapshot>,
    private val pointsRemoteStatusState: MutableState<PointsRemoteStatus>,
    private val checkinStatusState: MutableState<String>,
    private val accountRepository: AccountRepository,
    private val mainHandler: Handler,
    private val accountApiStatusState: MutableState<String>,
    private val vipMemberRemoteStatusState: MutableState<VipMemberRemoteStatus>,
    private val vipMemberApiStatusState: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The VIP refresh below starts only once this call has returned, after any suspension. If
        // this call throws, the VIP refresh is not reached at all.
        refreshPointsStatusForCheckin(
            authRepository = authRepository,
            growthStore = growthStore,
            authSessionState = authSessionState,
            pointsRemoteStatusState = pointsRemoteStatusState,
            checkinStatusState = checkinStatusState,
            accountRepository = accountRepository,
            mainHandler = mainHandler,
            accountApiStatusState = accountApiStatusState,
        )
        refreshVipMemberStatus(
            authRepository = authRepository,
            authSessionState = authSessionState,
            vipMemberRemoteStatusState = vipMemberRemoteStatusState,
            vipMemberApiStatusState = vipMemberApiStatusState,
            accountRepository = accountRepository,
            mainHandler = mainHandler,
        )
    }
}
