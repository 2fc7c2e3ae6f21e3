/*
 * Draws the points/check-in screen or the member screen from the growth store's snapshot and the
 * account's status texts. Both screens share onBack, which always returns to Main, and onLogin,
 * which saves this screen as the login's return. A check-in opens an account action and then runs
 * the check-in in the composition scope, with a busy flag set for its duration.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository
import com.belnefen.lightcontrol.data.account.GrowthStore
import com.belnefen.lightcontrol.ui.screens.mine.GrowthMemberScreen
import com.belnefen.lightcontrol.ui.screens.mine.GrowthPointsScreen
import kotlinx.coroutines.launch

/**
 * The Checkin and VipBenefits screens as the root shows them: the growth store's snapshot, the
 * account's status texts, and the check-in through the account service. A guest's login returns here.
 */
@Composable
internal fun GrowthRouteContent(
    screen: AppScreen,
    account: AccountStates,
    growthStore: GrowthStore,
    authRepository: DefaultAuthRepository,
    accountRepository: AccountRepository,
    authSession: MutableState<AuthSessionSnapshot>,
    currentScreen: MutableState<AppScreen>,
    onRefresh: () -> Unit,
) {
    // Collected so each change to the growth store recomposes either screen.
    val snapshot by growthStore.state.collectAsState()
    val isLoggedIn = authSession.value.isLoggedIn
    val scope = rememberCoroutineScope()
    // Local to this composition and not saved, so recreation clears it even if a check-in is still
    // running.
    var busy by remember { mutableStateOf(false) }
    // Back always goes to Main, whichever screen opened this one.
    val onBack = { currentScreen.value = AppScreen.Main }
    val onLogin = {
        account.pendingLoginReturnDelegate.value = screen
        currentScreen.value = AppScreen.Login
    }
    if (screen == AppScreen.VipBenefits) {
        GrowthMemberScreen(snapshot, isLoggedIn, account.vipMemberApiStatusDelegate.value, onBack, onRefresh, onLogin)
    } else {
        GrowthPointsScreen(snapshot, isLoggedIn, account.checkinStatusDelegate.value, busy, onBack, onRefresh, onLogin) {
            // A guest gets no action, and the tap returns without setting busy or calling the
            // service.
            val action = authRepository.beginAccountAction() ?: return@GrowthPointsScreen
            busy = true
            scope.launch {
                try {
                    // The progress callback passed here does nothing. The outcome reaches the
                    // screen through the status holders that are handed over.
                    performRealCheckIn(
                        authRepository, action, growthStore, { _, _ -> }, accountRepository,
                        account.pointsRemoteStatusDelegate, account.accountApiStatusDelegate, account.checkinStatusDelegate,
                    )
                } finally {
                    // Runs even if the check-in throws or the scope is cancelled, so the button is
                    // never left busy.
                    busy = false
                }
            }
        }
    }
}
