/*
 * Shows the party room creation screen and connects its callbacks to app-wide Compose state and
 * the auth and party repositories. BelnefenAppLambda162 holds mutable state holders, not values,
 * and passes them on to BelnefenApp16 helpers. Those helpers can then read and write the shared
 * navigation, quota, room-list and status state when a callback fires. The screen itself only gets
 * plain values read from that state for display. Creating a room goes to
 * BelnefenApp16.createPartyRoom, which is told not to enter the new room and to refresh the room
 * list afterwards.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyQuota
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession
import com.belnefen.lightcontrol.data.party.PartyRealtimeView
import com.belnefen.lightcontrol.data.party.PartyRepository

/**
 * Bundles every state holder and service that the create-room screen or its callbacks touch. Each
 * one is a constructor property, so the same holder objects are used for the whole life of an
 * instance. Writes made through them land in state owned by whoever built this class.
 */
private class BelnefenAppLambda162(
    private val currentScreen: MutableState<AppScreen>,
    private val selectedTab: androidx.compose.runtime.MutableIntState,
    private val context: Context,
    private val partyRealtimeView: State<PartyRealtimeView>,
    private val partyRealtime: PartyRealtimeSession,
    private val partyLightFollowCoordinator: PartyLightFollowCoordinator,
    private val profileReturnScreen: MutableState<AppScreen>,
    private val feedbackReturnScreen: MutableState<AppScreen>,
    private val feedbackInitialCategory: MutableState<String>,
    private val feedbackInitialDescription: MutableState<String>,
    private val authRepository: DefaultAuthRepository,
    private val deviceReturnScreen: MutableState<AppScreen>,
    private val deviceSwitchReturnScreen: MutableState<AppScreen>,
    private val partyRepository: PartyRepository,
    private val mainHandler: Handler,
    private val tutorialReturnScreen: MutableState<AppScreen>,
    private val partyFollowStatus: MutableState<String>,
    private val partyControlStatus: MutableState<String>,
    private val selectedPartyRoom: MutableState<PartyRoomSummary?>,
    private val connectionSelfCheckReturnScreen: MutableState<AppScreen>,
    private val suppressNextMyDevicesBack: MutableState<Boolean>,
    private val privacyReturnScreen: MutableState<AppScreen>,
    private val privacyResumeDocumentTitle: MutableState<String>,
    private val tutorialFavoritesReturnScreen: MutableState<AppScreen>,
    private val pendingLoginReturn: MutableState<AppScreen?>,
    private val pendingPartyJoinRoom: MutableState<PartyRoomSummary?>,
    private val loginActionStatus: MutableState<String?>,
    private val accountManagementReturnScreen: MutableState<AppScreen>,
    private val partyLeaveChoices: MutableState<Boolean>,
    private val partyCreateStatus: MutableState<String>,
    private val partyQuota: MutableState<PartyQuota?>,
    private val partyQuotaLoading: MutableState<Boolean>,
    private val partyQuotaError: MutableState<String?>,
    private val partyQuotaGeneration: androidx.compose.runtime.MutableIntState,
    private val partyActionBusy: MutableState<Boolean>,
    private val authSession: MutableState<AuthSessionSnapshot>,
    private val partyRoomsStatus: MutableState<String>,
    private val partyListGeneration: androidx.compose.runtime.MutableIntState,
    private val partyRooms: MutableState<List<PartyRoomSummary>?>,
    private val partyRoomGeneration: androidx.compose.runtime.MutableIntState,
    private val partyJoinStatus: MutableState<String>,
    private val partyRoomDetailStatus: MutableState<String?>,
    private val partyRoomMembers: MutableState<List<PartyRoomMember>?>,
) {
    // Reading .value on partyCreateStatus, partyQuota, partyQuotaLoading, partyQuotaError,
    // partyActionBusy and authSession during composition subscribes this call to them. A change to
    // any of them recomposes the screen with fresh values.
    @Composable
    fun invoke() {
        // The back lambda is rebuilt only when one of these keys changes. Holders left out of the
        // key list, such as tutorialReturnScreen, are still captured from this instance. Because
        // they are holders, their current contents are seen when back is pressed.
        val navigate = remember(
            currentScreen,
            selectedTab,
            context,
            partyRealtimeView,
            partyRealtime,
            partyLightFollowCoordinator,
            profileReturnScreen,
            feedbackReturnScreen,
            feedbackInitialCategory,
            feedbackInitialDescription,
            authRepository,
            deviceReturnScreen,
            deviceSwitchReturnScreen
        ) {
            {
                // Passes the current screen, selected tab, return-screen holders, party realtime
                // objects and status holders, not their values. navigateBackInApp therefore works
                // on the state as it is at the moment of the back action.
                BelnefenApp16.navigateBackInApp(
                    context = context,
                    authRepository = authRepository,
                    currentScreen = currentScreen,
                    selectedTab = selectedTab,
                    tutorialReturnScreen = tutorialReturnScreen,
                    partyRealtimeView = partyRealtimeView,
                    partyRealtime = partyRealtime,
                    partyLightFollowCoordinator = partyLightFollowCoordinator,
                    partyFollowStatus = partyFollowStatus,
                    partyControlStatus = partyControlStatus,
                    selectedPartyRoom = selectedPartyRoom,
                    profileReturnScreen = profileReturnScreen,
                    connectionSelfCheckReturnScreen = connectionSelfCheckReturnScreen,
                    suppressNextMyDevicesBack = suppressNextMyDevicesBack,
                    feedbackReturnScreen = feedbackReturnScreen,
                    feedbackInitialCategory = feedbackInitialCategory,
                    feedbackInitialDescription = feedbackInitialDescription,
                    privacyReturnScreen = privacyReturnScreen,
                    privacyResumeDocumentTitle = privacyResumeDocumentTitle,
                    tutorialFavoritesReturnScreen = tutorialFavoritesReturnScreen,
                    pendingLoginReturn = pendingLoginReturn,
                    pendingPartyJoinRoom = pendingPartyJoinRoom,
                    loginActionStatus = loginActionStatus,
                    accountManagementReturnScreen = accountManagementReturnScreen,
                    partyLeaveChoices = partyLeaveChoices,
                    deviceReturnScreen = deviceReturnScreen,
                    deviceSwitchReturnScreen = deviceSwitchReturnScreen
                )
            }
        }
        // onBack reuses the remembered navigate lambda. status, quota, quotaLoading, quotaError,
        // busy and currentUserLoggedIn are snapshots taken at this composition. The onCreateRoom
        // callback, defined further down, maps the screen's capacity to maxMembers and notice to
        // followNotice. It passes enterRoomAfterCreate = false and refreshRoomsAfterCreate = true,
        // so a successful create keeps the user off the room and reloads the list. It also passes
        // authSession as a holder, so createPartyRoom checks the session current at the time of
        // the call.
        PartyCreateRoomScreen(
            onBack = navigate,
            status = partyCreateStatus.value,
            quota = partyQuota.value,
            quotaLoading = partyQuotaLoading.value,
            quotaError = partyQuotaError.value,
            onRetryQuota = remember(authRepository, partyRepository, mainHandler) {
                // One PartyQuotaLoader is kept per authRepository, partyRepository and mainHandler
                // combination and used as the retry callback. It gets the loading, error, quota
                // and generation holders, so a retry updates the same state the screen reads
                // above.
                PartyQuotaLoader(
                    authRepository = authRepository,
                    partyRepository = partyRepository,
                    partyQuotaLoading = partyQuotaLoading,
                    partyQuotaError = partyQuotaError,
                    partyQuotaGeneration = partyQuotaGeneration,
                    mainHandler = mainHandler,
                    partyQuota = partyQuota,
                )
            },
            busy = partyActionBusy.value,
            currentUserLoggedIn = authSession.value.isLoggedIn,
            onRefresh = remember(selectedTab, currentScreen, authRepository, partyRepository, mainHandler) {
                {
                    // Refresh goes through the protected list opener. It receives the authSession
                    // holder rather than its value, so the login check uses the session at click
                    // time even though authSession is not a remember key. pendingLoginReturn is
                    // passed along with the room, quota and status holders that the opener may
                    // update.
                    BelnefenApp16.openPartyListProtected(
                        currentSession = authSession,
                        selectedTab = selectedTab,
                        authRepository = authRepository,
                        partyRepository = partyRepository,
                        partyRoomsStatus = partyRoomsStatus,
                        currentScreen = currentScreen,
                        partyListGeneration = partyListGeneration,
                        mainHandler = mainHandler,
                        partyQuota = partyQuota,
                        partyRooms = partyRooms,
                        pendingLoginReturn = pendingLoginReturn,
                    )
                }
            },
            onOpenPartyPassword = remember(currentScreen) { { currentScreen.value = AppScreen.PartyPassword } },
            onCreate = remember(selectedTab, currentScreen) {
                {
                    // The create action also goes through a protected opener that gets the live
                    // authSession. It also receives pendingLoginReturn and pendingPartyJoinRoom.
                    // Like onOpenPartyPassword just above, which only switches currentScreen to
                    // PartyPassword, it is remembered against the tab and screen holders.
                    BelnefenApp16.openPartyCreateProtected(
                        currentSession = authSession,
                        selectedTab = selectedTab,
                        currentScreen = currentScreen,
                        partyCreateStatus = partyCreateStatus,
                        pendingLoginReturn = pendingLoginReturn,
                        pendingPartyJoinRoom = pendingPartyJoinRoom,
                    )
                }
            },
            onCreateRoom = remember(
                currentScreen,
                authRepository,
                partyRepository,
                mainHandler,
                partyLightFollowCoordinator,
                partyRealtime
            ) {
                { title: String, isPrivate: Boolean, password: String?, capacity: Int, notice: String ->
                    BelnefenApp16.createPartyRoom(
                        authRepository = authRepository,
                        partyRepository = partyRepository,
                        authSessionState = authSession,
                        partyCreateStatus = partyCreateStatus,
                        pendingLoginReturn = pendingLoginReturn,
                        pendingPartyJoinRoom = pendingPartyJoinRoom,
                        currentScreen = currentScreen,
                        partyActionBusy = partyActionBusy,
                        partyRoomGeneration = partyRoomGeneration,
                        mainHandler = mainHandler,
                        partyLightFollowCoordinator = partyLightFollowCoordinator,
                        selectedPartyRoom = selectedPartyRoom,
                        partyRooms = partyRooms,
                        partyJoinStatus = partyJoinStatus,
                        partyFollowStatus = partyFollowStatus,
                        partyControlStatus = partyControlStatus,
                        partyRealtime = partyRealtime,
                        partyRoomDetailStatus = partyRoomDetailStatus,
                        partyRoomMembers = partyRoomMembers,
                        title = title,
                        isPrivate = isPrivate,
                        password = password,
                        maxMembers = capacity,
                        followNotice = notice,
                        enterRoomAfterCreate = false,
                        refreshRoomsAfterCreate = true,
                    )
                }
            },
        )
    }

}
