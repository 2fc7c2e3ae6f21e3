/*
 * Keeps the account screens' Compose state in one holder, AccountStates, and refreshes it for the
 * screen on show. rememberAccountStates keeps one instance across recompositions.
 * accountScreenRefresh first runs the current screen's own read (points, membership or help), then
 * on every screen syncs the address state, clears a profile read for a different user, and finally
 * lets the mine stats refresh. The clearing comes before that last step, so it sees the reset
 * statuses.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository
import com.belnefen.lightcontrol.data.account.GrowthStore
import com.belnefen.lightcontrol.data.support.SupportRepository
import kotlinx.coroutines.CoroutineScope

/** The root's account holders: login, points and check-in, membership, profile, addresses, devices, help. */
internal class AccountStates {
    /**
     * Status text of the login actions; empty until one runs.
     */
    val loginActionStatusDelegate = mutableStateOf("")
    /**
     * Screen to return to after a successful login; Main by default.
     */
    val pendingLoginReturnDelegate = mutableStateOf(AppScreen.Main)
    /**
     * Starts as "未检查" (not checked), the same text it is reset to when the profile belongs to
     * another user.
     */
    val accountApiStatusDelegate = mutableStateOf("未检查")
    val mineRecordsStatusDelegate = mutableStateOf("未检查")
    val pointsRemoteStatusDelegate = mutableStateOf(PointsRemoteStatus())
    val checkinStatusDelegate = mutableStateOf("")
    val vipMemberRemoteStatusDelegate = mutableStateOf(VipMemberRemoteStatus())
    val vipMemberApiStatusDelegate = mutableStateOf("未检查")
    val profileRemoteSnapshotDelegate = mutableStateOf<ProfileRemoteSnapshot?>(null)
    val profileRemoteStatusDelegate = mutableStateOf("未读取 /me/profile")
    /**
     * Signed-in flag and user id the address holders were read for; (false, "") matches a
     * signed-out session without an id, so that first state needs no reset.
     */
    val addressStateOwnerDelegate = mutableStateOf(false to "")
    val addressRecordsDelegate = mutableStateOf(emptyList<AddressSummary>())
    val orderRecordsDelegate = mutableStateOf(emptyList<OrderSummary>())
    val addressRecordsStatusDelegate = mutableStateOf("未读取")
    val addressSaveStatusDelegate = mutableStateOf("")
    /**
     * Bumped for each address read and each owner change; a read whose number no longer matches
     * drops its results.
     */
    val addressRequestGenerationDelegate: MutableIntState = mutableIntStateOf(0)
    /**
     * Cleared on an owner change.
     */
    val addressMutationBusyDelegate = mutableStateOf(false)
    val editingAddressDelegate = mutableStateOf<AddressSummary?>(null)
    val savedAddressSummaryDelegate = mutableStateOf("")
    val pendingAddressDraftDelegate = mutableStateOf<AddressDraft?>(null)
    val accountCloudDeviceStatusDelegate = mutableStateOf("未同步")
    /**
     * Set to the list size after each successful device read.
     */
    val accountCloudDeviceCountDelegate: MutableIntState = mutableIntStateOf(0)
    val accountCloudDevicesDelegate = mutableStateOf(emptyList<AccountCloudDeviceItem>())
    val helpFaqItemsDelegate = mutableStateOf(emptyList<HelpFaqItem>())
    val helpFaqStatusDelegate = mutableStateOf("未读取")
    val protocolManifestStatusDelegate = mutableStateOf("")
}

@Composable
internal fun rememberAccountStates(): AccountStates = remember { AccountStates() }

/** Reads what the shown screen needs from the account service; runs again when the screen, tab or session changes. */
internal suspend fun CoroutineScope.accountScreenRefresh(
    account: AccountStates,
    currentScreen: MutableState<AppScreen>,
    selectedTab: MutableIntState,
    authSession: MutableState<AuthSessionSnapshot>,
    context: Context,
    authRepository: DefaultAuthRepository,
    accountRepository: AccountRepository,
    supportRepository: SupportRepository,
    growthStore: GrowthStore,
    mainHandler: Handler,
) = with(account) {
    // Only these three screens trigger their own read here; others skip straight to the shared
    // steps.
    when (currentScreen.value) {
        // The effect objects run with this coroutine scope as their argument.
        AppScreen.Checkin -> RefreshPointsStatusForCheckinEffect(
            authRepository, growthStore, authSession, pointsRemoteStatusDelegate, checkinStatusDelegate,
            accountRepository, mainHandler, accountApiStatusDelegate,
        ).invoke(this@accountScreenRefresh)
        AppScreen.VipBenefits -> RefreshPointsAndVipMemberStatusEffect(
            authRepository, growthStore, authSession, pointsRemoteStatusDelegate, checkinStatusDelegate,
            accountRepository, mainHandler, accountApiStatusDelegate, vipMemberRemoteStatusDelegate, vipMemberApiStatusDelegate,
        ).invoke(this@accountScreenRefresh)
        // Help questions are read again each time this runs on the help screen, with no session
        // check.
        AppScreen.HelpCenter -> refreshHelpFaqs(supportRepository, helpFaqItemsDelegate, helpFaqStatusDelegate)
        else -> Unit
    }
    // Called for every screen, after the screen-specific read.
    syncAddressManageState(
        currentScreen, authSession, context, addressStateOwnerDelegate, addressRecordsDelegate, orderRecordsDelegate,
        addressRecordsStatusDelegate, addressSaveStatusDelegate, addressRequestGenerationDelegate,
        addressMutationBusyDelegate, editingAddressDelegate, savedAddressSummaryDelegate, pendingAddressDraftDelegate,
        authRepository, accountRepository, mainHandler,
    )
    // A profile read for another account is read again for this one.
    if (profileRemoteSnapshotDelegate.value?.userId.let { it != null && it != authSession.value.userId }) {
        // A snapshot without an id gives null and no reset; one with id "u1" is reset once the
        // session's id is anything else, including null after sign-out.
        profileRemoteSnapshotDelegate.value = null
        mineRecordsStatusDelegate.value = "未检查"
        accountApiStatusDelegate.value = "未检查"
    }
    // Runs last, so it sees the profile cleared above.
    refreshMineStatsIfNeeded(
        currentScreen, selectedTab, authSession, mineRecordsStatusDelegate, accountApiStatusDelegate, authRepository,
        growthStore, pointsRemoteStatusDelegate, profileRemoteSnapshotDelegate, profileRemoteStatusDelegate,
        vipMemberRemoteStatusDelegate, vipMemberApiStatusDelegate, accountRepository, mainHandler,
    )
}
