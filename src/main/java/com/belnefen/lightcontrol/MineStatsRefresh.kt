/*
 * Decides whether the mine tab's stats need a refresh and, if so, hands all the work to
 * refreshMineRootStats. That call gets the repositories, the growth store, the status and snapshot
 * holders, and the main-thread Handler. The decision reads the current screen, the selected tab
 * index and the session. The two status strings signal whether data is unchecked or a sync is in
 * progress. No state is kept here, since the caller owns every holder passed in.
 */
package com.belnefen.lightcontrol

import android.os.Handler

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository
import com.belnefen.lightcontrol.data.account.GrowthStore

/** Refreshes the "mine" tab stats when that tab is shown, the user is logged in and the stats are unchecked or syncing. */
internal suspend fun refreshMineStatsIfNeeded(
    currentScreen: MutableState<AppScreen>,
    selectedTab: MutableIntState,
    authSession: MutableState<AuthSessionSnapshot>,
    mineRecordsStatus: MutableState<String>,
    accountApiStatus: MutableState<String>,
    authRepository: DefaultAuthRepository,
    growthStore: GrowthStore,
    pointsRemoteStatus: MutableState<PointsRemoteStatus>,
    profileRemoteSnapshot: MutableState<ProfileRemoteSnapshot?>,
    profileRemoteStatus: MutableState<String>,
    vipMemberRemoteStatus: MutableState<VipMemberRemoteStatus>,
    vipMemberApiStatus: MutableState<String>,
    accountRepository: AccountRepository,
    mainHandler: Handler
) {
    // Either status string can trigger a refresh on its own, by equalling the exact literal or by
    // containing the substring. For example, an accountApiStatus containing the substring triggers
    // a refresh even when mineRecordsStatus holds some other value.
    if (currentScreen.value == AppScreen.Main && selectedTab.intValue == 2 && authSession.value.isLoggedIn &&
        (mineRecordsStatus.value == "未检查" || accountApiStatus.value == "未检查" || mineRecordsStatus.value.contains("同步") || accountApiStatus.value.contains("同步"))
    ) {
        refreshMineRootStats(
            authRepository = authRepository,
            growthStore = growthStore,
            authSession = authSession,
            mineRecordsStatus = mineRecordsStatus,
            accountApiStatus = accountApiStatus,
            pointsRemoteStatus = pointsRemoteStatus,
            profileRemoteSnapshot = profileRemoteSnapshot,
            profileRemoteStatus = profileRemoteStatus,
            vipMemberRemoteStatus = vipMemberRemoteStatus,
            vipMemberApiStatus = vipMemberApiStatus,
            accountRepository = accountRepository,
            mainHandler = mainHandler
        )
    }
}
