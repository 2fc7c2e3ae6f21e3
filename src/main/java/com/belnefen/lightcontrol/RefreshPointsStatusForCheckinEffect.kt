/*
 * Wraps the check-in points refresh, on its own, as a suspending callable. It forwards the eight
 * dependencies and state holders it was built with, unchanged, to refreshPointsStatusForCheckin.
 * This is the same first step the points-and-VIP effect runs, without the VIP refresh that follows
 * it there.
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
 * Its function type matches the suspending CoroutineScope block that LaunchedEffect takes, the
 * same as the combined points-and-VIP effect.
 */
internal class RefreshPointsStatusForCheckinEffect(
    private val authRepository: DefaultAuthRepository,
    private val growthStore: GrowthStore,
    private val authSessionState: MutableState<AuthSessionSnapshot>,
    private val pointsRemoteStatusState: MutableState<PointsRemoteStatus>,
    private val checkinStatusState: MutableState<String>,
    private val accountRepository: AccountRepository,
    private val mainHandler: Handler,
    private val accountApiStatusState: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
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
    }
}
