/*
 * Picks which remote refreshes to start from the current screen, the login state and status
 * strings held in Compose state. The state holders, repositories and mainHandler are passed
 * straight to refreshAccountCloudDevices, refreshMineRootStats and refreshVipMemberStatus.
 */
package com.belnefen.lightcontrol

import android.os.Handler

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository
import com.belnefen.lightcontrol.data.account.GrowthStore

// Reloads remote data when the device list or VIP screen is shown and it is not yet loaded or syncing.
internal suspend fun belnefenAppRefresh(
    currentScreen: MutableState<AppScreen>,
    accountCloudDeviceStatus: MutableState<String>,
    authRepository: DefaultAuthRepository,
    authSession: MutableState<AuthSessionSnapshot>,
    accountCloudDeviceCount: MutableIntState,
    accountCloudDevices: MutableState<List<AccountCloudDeviceItem>>,
    accountRepository: AccountRepository,
    mainHandler: Handler,
    mineRecordsStatus: MutableState<String>,
    accountApiStatus: MutableState<String>,
    vipMemberApiStatus: MutableState<String>,
    growthStore: GrowthStore,
    pointsRemoteStatus: MutableState<PointsRemoteStatus>,
    profileRemoteSnapshot: MutableState<ProfileRemoteSnapshot?>,
    profileRemoteStatus: MutableState<String>,
    vipMemberRemoteStatus: MutableState<VipMemberRemoteStatus>,
) {
    // Only the exact status "同步中" blocks this refresh, so any other value, including an error
    // text, starts a new one on every call.
    if (currentScreen.value == AppScreen.MyDevices && accountCloudDeviceStatus.value != "同步中") {
        refreshAccountCloudDevices(
            authRepository,
            authSession,
            accountCloudDeviceStatus,
            accountCloudDeviceCount,
            accountCloudDevices,
            accountRepository,
            mainHandler,
        )
    }
    // Needs a logged-in session and at least one of the three statuses still at "未检查"; for
    // example, if only mineRecordsStatus is "未检查", both refreshes below still run, and once none
    // holds "未检查" nothing runs.
    if (currentScreen.value == AppScreen.VipBenefits &&
        authSession.value.isLoggedIn &&
        (mineRecordsStatus.value == "未检查" || accountApiStatus.value == "未检查" || vipMemberApiStatus.value == "未检查")
    ) {
        refreshMineRootStats(
            authRepository,
            growthStore,
            authSession,
            mineRecordsStatus,
            accountApiStatus,
            pointsRemoteStatus,
            profileRemoteSnapshot,
            profileRemoteStatus,
            vipMemberRemoteStatus,
            vipMemberApiStatus,
            accountRepository,
            mainHandler,
        )
        // Runs only after refreshMineRootStats returns; both calls receive the same
        // vipMemberRemoteStatus and vipMemberApiStatus holders.
        refreshVipMemberStatus(
            authRepository,
            authSession,
            vipMemberRemoteStatus,
            vipMemberApiStatus,
            accountRepository,
            mainHandler,
        )
    }
}
