/*
 * Renders the app's body: one composable takes every shared state holder, service and launcher
 * from its caller and maps the current AppScreen to a screen, handing each screen a subset of
 * them. Navigation works by assignment: screens and callbacks write currentScreenDelegate, often
 * after first setting a return-screen holder such as pendingLoginReturnDelegate, and that write
 * recomposes this function into another branch. One remembered back action serves both the system
 * back and the screens' own back buttons. Several screens share holders, such as the Toolbox tab
 * and the toolbox routes, or the home dashboard and the notifications route, so data loaded on one
 * screen is visible on the other.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.belnefen.lightcontrol.access.CreativeFeatureAccess
import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthSessionStore
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthTokenStore
import com.belnefen.lightcontrol.ble.BlePermissionStatus
import com.belnefen.lightcontrol.ble.LightBleDevice
import com.belnefen.lightcontrol.ble.NativeBraceletBroadcastController
import com.belnefen.lightcontrol.ble.NativeLightBleController
import com.belnefen.lightcontrol.data.account.AccountRepository
import com.belnefen.lightcontrol.data.account.GrowthSnapshot
import com.belnefen.lightcontrol.data.account.GrowthStore
import com.belnefen.lightcontrol.ui.screens.settings.NativeThemeSettings
import com.belnefen.lightcontrol.ui.screens.settings.ThemeTones
import com.belnefen.lightcontrol.data.content.ContentRepository
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyQuota
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession
import com.belnefen.lightcontrol.data.party.PartyRealtimeView
import com.belnefen.lightcontrol.data.party.PartyRepository
import com.belnefen.lightcontrol.data.protocol.ProtocolSyncRepository
import com.belnefen.lightcontrol.data.support.SupportRepository
import com.belnefen.lightcontrol.devices.DeviceLocalStore
import com.belnefen.lightcontrol.devices.LightControlColorState
import com.belnefen.lightcontrol.devices.displayedDevice
import com.belnefen.lightcontrol.network.BelnefenApiClient
import com.belnefen.lightcontrol.devices.RememberedDevice
import com.belnefen.lightcontrol.permissions.NotificationPermissionStatus
import com.belnefen.lightcontrol.protocol.A3DeviceDetails
import com.belnefen.lightcontrol.protocol.A3Status
import com.belnefen.lightcontrol.protocol.LightProtocolCatalog
import com.belnefen.lightcontrol.protocol.LightProtocolCatalogStore
import com.belnefen.lightcontrol.protocol.PhoneLightEffectState
import com.belnefen.lightcontrol.transmitter.TxSession
import com.belnefen.lightcontrol.transmitter.TxSessionState
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundAsset
import com.belnefen.lightcontrol.ydp.YdpState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Brush
import com.belnefen.lightcontrol.ui.screens.auth.LoginScreen
import com.belnefen.lightcontrol.ui.screens.sign.LightSignScreen
import kotlinx.coroutines.launch

/**
 * The app's content inside BelnefenAppScaffold: the shown AppScreen over the theme's background,
 * the Main screen's tabs with the bottom bar, and the app's back (navigateBackInApp) for the
 * system back on every screen but the first tab of Main, where back leaves the app.
 */
@Composable
internal fun BelnefenAppContent(
    party: PartyRoot,
    runtimeTheme: BelnefenRuntimeTheme,
    reviewScreen: String,
    currentScreenDelegate: MutableState<AppScreen>,
    selectedTabDelegate: MutableIntState,
    context: Context,
    partyRealtimeViewDelegate: State<PartyRealtimeView>,
    partyRealtime: PartyRealtimeSession,
    partyLightFollowCoordinator: PartyLightFollowCoordinator,
    profileReturnScreenDelegate: MutableState<AppScreen>,
    feedbackReturnScreenDelegate: MutableState<AppScreen>,
    feedbackInitialCategoryDelegate: MutableState<String>,
    feedbackInitialDescriptionDelegate: MutableState<String>,
    authRepository: DefaultAuthRepository,
    deviceReturnScreenDelegate: MutableState<AppScreen>,
    deviceSwitchReturnScreenDelegate: MutableState<AppScreen>,
    themeAccentColor: Long,
    displayedDeviceArtwork: HomeBackgroundAsset,
    displayAuthSession: AuthSessionSnapshot,
    accountRepository: AccountRepository,
    mainHandler: Handler,
    pendingNotificationReads: Set<String>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    runtimePermissions: Array<String>,
    startBleScan: () -> Unit,
    bleController: NativeLightBleController,
    controlTargets: SnapshotStateList<DeviceControlTarget>,
    discoveredDevices: SnapshotStateList<LightBleDevice>,
    refreshDeviceProtocol: () -> Unit,
    profileDeviceAddressDelegate: MutableState<String?>,
    ydpStatesDelegate: State<Map<String, YdpState>>,
    deviceLocalStore: DeviceLocalStore,
    openAdvancedProtocols: () -> Unit,
    transmitterReturnScreenDelegate: MutableState<AppScreen?>,
    transmitterSession: TxSession,
    connectingDeviceAddresses: SnapshotStateList<String>,
    selectedToolboxTutorial: ToolboxTutorial,
    tutorialFavoritePrefs: SharedPreferences,
    braceletBroadcastController: NativeBraceletBroadcastController,
    reviewLoggedSession: AuthSessionSnapshot,
    authSessionStore: SharedPreferencesAuthSessionStore,
    feedbackDraftScopeDelegate: MutableState<String>,
    partyRepository: PartyRepository,
    authTokenStore: SharedPreferencesAuthTokenStore,
    growthStore: GrowthStore,
    accountGrowthScope: CoroutineScope,
    notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    supportRepository: SupportRepository,
    contentRepository: ContentRepository,
    selectedToolboxTutorialIdDelegate: MutableState<String>,
    lightScreenStates: SaveableStateHolder,
    rootBottomBarExtra: Float,
    creativeAccess: CreativeFeatureAccess,
    protocolSyncRepository: ProtocolSyncRepository,
    protocolCatalogStore: LightProtocolCatalogStore,
    showRootBottomBar: Boolean,
    tutorialReturnScreenDelegate: MutableState<AppScreen>,
    partyFollowStatusDelegate: MutableState<String>,
    partyControlStatusDelegate: MutableState<String>,
    selectedPartyRoomDelegate: MutableState<PartyRoomSummary?>,
    connectionSelfCheckReturnScreenDelegate: MutableState<AppScreen>,
    suppressNextMyDevicesBackDelegate: MutableState<Boolean>,
    privacyReturnScreenDelegate: MutableState<AppScreen>,
    privacyResumeDocumentTitleDelegate: MutableState<String>,
    tutorialFavoritesReturnScreenDelegate: MutableState<AppScreen>,
    pendingLoginReturnDelegate: MutableState<AppScreen>,
    pendingPartyJoinRoomDelegate: MutableState<PartyRoomSummary?>,
    loginActionStatusDelegate: MutableState<String>,
    accountManagementReturnScreenDelegate: MutableState<AppScreen>,
    partyLeaveChoicesDelegate: MutableState<Boolean>,
    bleScanStoppedDelegate: State<String?>,
    authSessionDelegate: MutableState<AuthSessionSnapshot>,
    studioScreenStates: SaveableStateHolder,
    incomingProgram: String?,
    transmitterMusicReady: Boolean,
    onIncomingHandled: () -> Unit,
    phoneEffectState: PhoneLightEffectState,
    transmitterStateDelegate: State<TxSessionState>,
    braceletBroadcastModeEnabledDelegate: MutableState<Boolean>,
    phoneOutputTargetsDelegate: MutableState<Set<String>>,
    phoneOutputBroadcastDelegate: MutableState<Boolean>,
    phoneEffectJobDelegate: MutableState<Job?>,
    homeStickEditRequestedDelegate: MutableState<Boolean>,
    homeNotificationItemsDelegate: MutableState<List<HomeNotificationItem>>,
    homeNotificationStatusDelegate: MutableState<String>,
    homeNotificationGenerationDelegate: MutableIntState,
    blePermissionStatusDelegate: MutableState<BlePermissionStatus>,
    bleScanStatusDelegate: MutableState<String>,
    accountCloudDeviceStatusDelegate: MutableState<String>,
    accountCloudDeviceCountDelegate: MutableIntState,
    accountCloudDevicesDelegate: MutableState<List<AccountCloudDeviceItem>>,
    rememberedDevicesDelegate: State<List<RememberedDevice>>,
    deviceProtocolStatusDelegate: MutableState<String>,
    pendingHistoryAddressDelegate: MutableState<String>,
    isBleReadyDelegate: MutableState<Boolean>,
    showDeviceHistoryDelegate: MutableState<Boolean>,
    lightControlStatusDelegate: MutableState<String>,
    savedToolboxTutorialIdsDelegate: MutableState<Set<String>>,
    braceletBroadcastStatusDelegate: MutableState<String>,
    vipMemberRemoteStatusDelegate: MutableState<VipMemberRemoteStatus>,
    authMeStatusDelegate: MutableState<String>,
    accountApiStatusDelegate: MutableState<String>,
    accountProtectedStatusDelegate: MutableState<String>,
    helpFaqStatusDelegate: MutableState<String>,
    mineRecordsStatusDelegate: MutableState<String>,
    vipMemberApiStatusDelegate: MutableState<String>,
    addressStateOwnerDelegate: MutableState<Pair<Boolean, String>>,
    addressRecordsDelegate: MutableState<List<AddressSummary>>,
    orderRecordsDelegate: MutableState<List<OrderSummary>>,
    addressRecordsStatusDelegate: MutableState<String>,
    addressSaveStatusDelegate: MutableState<String>,
    addressRequestGenerationDelegate: MutableIntState,
    addressMutationBusyDelegate: MutableState<Boolean>,
    editingAddressDelegate: MutableState<AddressSummary?>,
    savedAddressSummaryDelegate: MutableState<String>,
    pendingAddressDraftDelegate: MutableState<AddressDraft?>,
    partyRoomsStatusDelegate: MutableState<String>,
    partyListGenerationDelegate: MutableIntState,
    partyQuotaDelegate: MutableState<PartyQuota>,
    partyRoomsDelegate: MutableState<List<PartyRoomSummary>>,
    partyCreateStatusDelegate: MutableState<String>,
    partyJoinStatusDelegate: MutableState<String>,
    partyActionBusyDelegate: MutableState<Boolean>,
    partyRoomGenerationDelegate: MutableIntState,
    partyRoomDetailStatusDelegate: MutableState<String>,
    partyRoomMembersDelegate: MutableState<List<PartyRoomMember>>,
    pointsRemoteStatusDelegate: MutableState<PointsRemoteStatus>,
    checkinStatusDelegate: MutableState<String>,
    growthSnapshotDelegate: State<GrowthSnapshot>,
    checkinBusyDelegate: MutableState<Boolean>,
    cacheBytesDelegate: MutableState<Long>,
    cacheClearMessageDelegate: MutableState<String>,
    cacheProtectedBytesDelegate: MutableState<Long>,
    cacheOperationBusyDelegate: MutableState<Boolean>,
    cacheActiveTasksDelegate: MutableIntState,
    themeAppearanceIndexDelegate: MutableIntState,
    notificationPermissionStatusDelegate: MutableState<NotificationPermissionStatus>,
    accountPasswordStatusDelegate: MutableState<String>,
    accountDeleteStatusDelegate: MutableState<String>,
    accountActionBusyDelegate: MutableState<Boolean>,
    passwordSavedRevisionDelegate: MutableIntState,
    activeDeviceAddressDelegate: MutableState<String?>,
    readyA3Sessions: SnapshotStateMap<String, Long>,
    a3StatesDelegate: State<Map<String, A3Status>>,
    a3DetailsDelegate: State<Map<String, A3DeviceDetails>>,
    activeDeviceNameDelegate: MutableState<String>,
    profileSaveStatusDelegate: MutableState<String>,
    profileRemoteSnapshotDelegate: MutableState<ProfileRemoteSnapshot?>,
    profileRemoteStatusDelegate: MutableState<String>,
    profileRequestGenerationDelegate: MutableIntState,
    helpFaqItemsDelegate: MutableState<List<HelpFaqItem>>,
    tutorialRequestGenerationDelegate: MutableIntState,
    contentApiStatusDelegate: MutableState<String>,
    toolboxTutorialListDelegate: MutableState<List<ToolboxTutorial>>,
    toolboxSearchQueryDelegate: MutableState<String>,
    partyShowSafetyDelegate: MutableState<Boolean>,
    partyQuotaLoadingDelegate: MutableState<Boolean>,
    partyQuotaErrorDelegate: MutableState<String>,
    partyQuotaGenerationDelegate: MutableIntState,
    partyRoomActionStatusDelegate: MutableState<String>,
    selectedA3Ui: A3UiControl,
    displayedDeviceRecord: RememberedDevice?,
    lightTimerPowerAction: Array<(() -> Boolean)?>,
    controlColorState: LightControlColorState,
    currentThemeScheme: ColorScheme,
    phoneEffectScope: CoroutineScope,
    cachedProtocolCatalogDelegate: MutableState<LightProtocolCatalog>,
    advancedProtocolCatalogDelegate: MutableState<LightProtocolCatalog>,
    structureRequestedDelegate: MutableState<Boolean>,
    discoveredDeviceNameDelegate: MutableState<String>,
    bleWriteRevisionDelegate: MutableLongState,
    lightTimerStatusDelegate: MutableState<String>,
    pendingLightTurnOffRunnableDelegate: MutableState<Runnable?>,
    lightTimerDeadlineDelegate: MutableState<Long?>,
    lastLightWriteStatusDelegate: MutableState<String>,
    homeStickEditingDelegate: MutableState<Boolean>,
    protocolManifestStatusDelegate: MutableState<String>,
    rootBottomBarHeightDelegate: MutableState<Dp>,
    bottomBarDensity: Density,
    devices: DeviceStates,
    account: AccountStates,
    themeTonesDelegate: MutableState<ThemeTones>,
    accountRefreshDelegate: MutableIntState,
    toolbox: ToolboxStates,
) {
    // The back action is rebuilt only when one of these six keys changes identity. Every other
    // argument, such as the return-screen and party status holders, is captured from the
    // composition that first built it. Since they are state holders rather than values, the action
    // still reads and writes their current contents when it runs.
    val backAction = remember(currentScreenDelegate, selectedTabDelegate, context, authRepository, partyRealtime, partyLightFollowCoordinator) {
        // Receives the same 27 arguments, in the same order, as the PartySessionAction built for
        // the party screens. Both therefore act on one shared set of navigation and party holders.
        BelnefenAppAction108(
            context, authRepository, currentScreenDelegate, selectedTabDelegate, tutorialReturnScreenDelegate, partyRealtimeViewDelegate,
            partyRealtime, partyLightFollowCoordinator, partyFollowStatusDelegate, partyControlStatusDelegate, selectedPartyRoomDelegate,
            profileReturnScreenDelegate, connectionSelfCheckReturnScreenDelegate, suppressNextMyDevicesBackDelegate, feedbackReturnScreenDelegate,
            feedbackInitialCategoryDelegate, feedbackInitialDescriptionDelegate, privacyReturnScreenDelegate, privacyResumeDocumentTitleDelegate,
            tutorialFavoritesReturnScreenDelegate, pendingLoginReturnDelegate, pendingPartyJoinRoomDelegate, loginActionStatusDelegate,
            accountManagementReturnScreenDelegate, partyLeaveChoicesDelegate, deviceReturnScreenDelegate, deviceSwitchReturnScreenDelegate,
        )
    }
    // backAction is invoked like a function, so this wrapper only adapts it to the plain () ->
    // Unit type that BackHandler and the screens' onBack parameters take. A new wrapper is created
    // on each recomposition, but each one calls the same remembered action.
    val navigateBack: () -> Unit = { backAction() }
    // The home's stick placement draft: set from the home style settings, edited on the light home.
    val homeStickDraft = remember { mutableStateOf<HomeStickPlacement?>(null) }
    // The screen is read once, so every branch below sees one consistent value during this pass.
    // Reading .value during composition subscribes this function, so any write to
    // currentScreenDelegate elsewhere triggers a recomposition here.
    val screen = currentScreenDelegate.value
    // Example: on Main with the Toolbox tab, enabled is true, so system back runs navigateBack. On
    // Main with the Light tab, both tests fail, so this handler is disabled and the back event
    // passes to whatever handles it next.
    BackHandler(enabled = screen != AppScreen.Main || selectedTabDelegate.intValue != AppTab.Light.ordinal, onBack = navigateBack)
    // The Box paints the theme's gradient behind every screen, and any screen not matched below
    // leaves only that gradient visible. Its BoxScope is also what allows Modifier.align on the
    // bottom bar further down.
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(runtimeTheme.backgroundGradient))) {
        // Cases are matched on the screen read above. Any AppScreen value not listed falls into
        // else and renders nothing beyond the background.
        when (screen) {
            // The tab holder is used as an index into AppTab.entries. It must therefore lie
            // between 0 and the number of entries minus one, or the lookup throws.
            AppScreen.Main -> {
                // The tabs' own content: the light home, the toolbox and the profile page.
                when (AppTab.entries[selectedTabDelegate.intValue]) {
                    // Receives homeStickDraft, the holder that the HomeStyleSettings branch fills.
                    // It also gets the notification items, status and generation holders shared
                    // with the HomeNotifications route. The bar height is passed as a read value,
                    // so this tab recomposes whenever the stored height changes.
                    AppTab.Light -> HomeDashboard(
                        currentScreenDelegate, selectedTabDelegate, devices, account, authSessionDelegate, authRepository,
                        accountRepository, homeNotificationItemsDelegate, homeNotificationStatusDelegate,
                        homeNotificationGenerationDelegate, homeStickDraft, homeStickEditingDelegate,
                        themeAccentColor, rootBottomBarHeightDelegate.value, deviceSwitchReturnScreenDelegate,
                        connectionSelfCheckReturnScreenDelegate, pendingLoginReturnDelegate, partyRepository, partyRoomsStatusDelegate,
                        partyListGenerationDelegate, mainHandler, partyQuotaDelegate, partyRoomsDelegate,
                    )
                    // Gets the same toolbox states, contentRepository and mainHandler as the
                    // ToolboxCategory, ToolboxSearch and ToolboxDetail routes, so a list loaded
                    // here is the one those routes show.
                    AppTab.Toolbox -> ToolboxTabContent(
                        toolbox, contentRepository, mainHandler, currentScreenDelegate, tutorialFavoritesReturnScreenDelegate,
                        creativeAccess, rootBottomBarHeightDelegate.value,
                    )
                    // Gets the session as a value rather than a holder. A login or logout that
                    // writes authSessionDelegate therefore reaches this tab through recomposition,
                    // not through the tab reading the holder.
                    AppTab.Profile -> ProfileTabContent(
                        authSessionDelegate.value, currentScreenDelegate, pendingLoginReturnDelegate, feedbackReturnScreenDelegate,
                        rootBottomBarHeightDelegate.value,
                    )
                }
                // The bar is emitted after the tab content inside the same Box, so it draws on top
                // of the tab, anchored to the bottom edge.
                if (showRootBottomBar) {
                    Box(Modifier.align(Alignment.BottomCenter)) {
                        // This is the only place that receives the height holder itself rather
                        // than its value. Any height stored there reaches the three tabs through
                        // their reads of rootBottomBarHeightDelegate.value.
                        RootBottomBar(selectedTabDelegate, rootBottomBarHeightDelegate, bottomBarDensity, rootBottomBarExtra)
                    }
                }
            }
            // For guests, the session snapshot is read from authSessionStore after continueAsGuest
            // returns, so it reflects whatever that call stored. The screen switches to Main only
            // after the snapshot is written. The code-sending and login callbacks return
            // immediately, and their work runs in the passed-in accountGrowthScope, so leaving the
            // Login screen does not cancel it by itself.
            AppScreen.Login -> LoginScreen(
                onBack = navigateBack,
                onContinueAsGuest = {
                    authRepository.continueAsGuest()
                    authSessionDelegate.value = authSessionStore.snapshot()
                    currentScreenDelegate.value = AppScreen.Main
                },
                loginStatus = loginActionStatusDelegate.value,
                onSendCode = { phone ->
                    accountGrowthScope.launch { sendLoginCode(authRepository, context, phone, loginActionStatusDelegate) }
                },
                onLogin = { mode, phone, code, newPassword ->
                    accountGrowthScope.launch {
                        // Gets pendingLoginReturnDelegate, which callers such as the AddressManage
                        // and AccountManagement branches set before opening Login. It also gets
                        // currentScreenDelegate, so the screen shown after a login depends on both
                        // holders.
                        submitLogin(
                            authRepository, context, mode, phone, code, newPassword, loginActionStatusDelegate,
                            authSessionDelegate, pendingLoginReturnDelegate, currentScreenDelegate,
                        )
                    }
                },
            )
            // All six party screens share one PartyRootContent and choose their page from the
            // current screen. The remember below sits inside this branch, so its slot is dropped
            // when the user leaves the party screens, and a fresh session action is built on
            // return.
            AppScreen.PartyRoomList, AppScreen.PartyCreateRoom, AppScreen.PartyPassword, AppScreen.PartyRoomInfo,
            AppScreen.PartyRoomControl, AppScreen.PartySettings -> PartyRootContent(
                party, currentScreenDelegate, authSessionDelegate, pendingLoginReturnDelegate, reviewScreen,
                activeDeviceNameDelegate, isBleReadyDelegate, deviceSwitchReturnScreenDelegate,
                remember(currentScreenDelegate, selectedTabDelegate, context, authRepository, partyRealtime, partyLightFollowCoordinator) {
                    // Built with the same six keys and the same 27 arguments as the back action,
                    // so both objects act on the same navigation and party holders.
                    PartySessionAction(
                        context, authRepository, currentScreenDelegate, selectedTabDelegate, tutorialReturnScreenDelegate,
                        partyRealtimeViewDelegate, partyRealtime, partyLightFollowCoordinator, partyFollowStatusDelegate,
                        partyControlStatusDelegate, selectedPartyRoomDelegate, profileReturnScreenDelegate,
                        connectionSelfCheckReturnScreenDelegate, suppressNextMyDevicesBackDelegate, feedbackReturnScreenDelegate,
                        feedbackInitialCategoryDelegate, feedbackInitialDescriptionDelegate, privacyReturnScreenDelegate,
                        privacyResumeDocumentTitleDelegate, tutorialFavoritesReturnScreenDelegate, pendingLoginReturnDelegate,
                        pendingPartyJoinRoomDelegate, loginActionStatusDelegate, accountManagementReturnScreenDelegate,
                        partyLeaveChoicesDelegate, deviceReturnScreenDelegate, deviceSwitchReturnScreenDelegate,
                    )
                },
            )
            // The light screen works on the device holders' lights, the same the device screens connect.
            AppScreen.LightControl -> BelnefenAppLambda174(
                reviewScreen, controlColorState, bleController,
                a3Ui(
                    devices.controlTargets, readyA3Sessions, devices.discoveredDevices, braceletBroadcastModeEnabledDelegate,
                    a3StatesDelegate, a3DetailsDelegate, bleController, lightControlStatusDelegate, devices.activeDeviceAddress.value,
                ),
                a3StatesDelegate, a3DetailsDelegate, displayedDevice(devices.store.records.value, devices.activeDeviceAddress.value),
                devices.store, devices.controlTargets, themeAccentColor, lightTimerPowerAction, phoneEffectState, currentThemeScheme,
                runtimeTheme, braceletBroadcastController, phoneEffectScope, mainHandler, selectedTabDelegate, currentScreenDelegate,
                deviceSwitchReturnScreenDelegate, devices.profileAddress, profileReturnScreenDelegate, deviceReturnScreenDelegate,
                authRepository, partyRepository, refreshDeviceProtocol, runtimePermissions, permissionLauncher,
                devices.activeDeviceAddress, devices.connectingDeviceAddresses, devices.discoveredDevices,
                braceletBroadcastModeEnabledDelegate, cachedProtocolCatalogDelegate, advancedProtocolCatalogDelegate,
                blePermissionStatusDelegate, notificationPermissionStatusDelegate, devices.bleScanStatus, discoveredDeviceNameDelegate,
                activeDeviceNameDelegate, isBleReadyDelegate, lightControlStatusDelegate, deviceProtocolStatusDelegate,
                lightTimerStatusDelegate, pendingLightTurnOffRunnableDelegate, lightTimerDeadlineDelegate, braceletBroadcastStatusDelegate,
                readyA3Sessions, phoneOutputTargetsDelegate, phoneOutputBroadcastDelegate, phoneEffectJobDelegate,
                lastLightWriteStatusDelegate, authSessionDelegate, partyRoomsStatusDelegate, partyListGenerationDelegate,
                partyQuotaDelegate, partyRoomsDelegate, pendingLoginReturnDelegate, connectionSelfCheckReturnScreenDelegate,
            )()
            // The studio sends its frames to the light screen's targets, behind the creative-feature gate.
            AppScreen.LightStudio, AppScreen.LightPlayer -> StudioScreenContent(
                displayedDeviceArtwork, studioScreenStates, screen, creativeAccess, currentScreenDelegate, selectedTabDelegate,
                context, partyRealtimeViewDelegate, partyRealtime, partyLightFollowCoordinator, profileReturnScreenDelegate,
                feedbackReturnScreenDelegate, feedbackInitialCategoryDelegate, feedbackInitialDescriptionDelegate, authRepository,
                deviceReturnScreenDelegate, deviceSwitchReturnScreenDelegate, tutorialReturnScreenDelegate, partyFollowStatusDelegate,
                partyControlStatusDelegate, selectedPartyRoomDelegate, connectionSelfCheckReturnScreenDelegate,
                suppressNextMyDevicesBackDelegate, privacyReturnScreenDelegate, privacyResumeDocumentTitleDelegate,
                tutorialFavoritesReturnScreenDelegate, pendingLoginReturnDelegate, pendingPartyJoinRoomDelegate, loginActionStatusDelegate,
                accountManagementReturnScreenDelegate, partyLeaveChoicesDelegate, incomingProgram, reviewScreen, devices.controlTargets,
                transmitterMusicReady, remember(authTokenStore) { BelnefenApiClient(authTokenStore) }, onIncomingHandled, bleController,
                transmitterSession, phoneEffectState, controlColorState, braceletBroadcastController, transmitterStateDelegate,
                braceletBroadcastModeEnabledDelegate, phoneOutputTargetsDelegate, phoneOutputBroadcastDelegate, phoneEffectJobDelegate,
            )()
            // Only the shared back action is passed, so no app state reaches this screen.
            AppScreen.LightSign -> LightSignScreen(onBack = navigateBack)
            // The trailing () invokes the object built from these arguments in the same
            // expression. Because the object is not remembered, a new one is made on every
            // recomposition of this branch, and anything held in its own fields lasts only for
            // that pass. It also gets the nullable transmitterReturnScreenDelegate and
            // bleScanStoppedDelegate, which no other branch here receives.
            AppScreen.Transmitter -> TransmitterScreenContent(
                transmitterSession, bleController, currentScreenDelegate, transmitterReturnScreenDelegate, selectedTabDelegate, context,
                partyRealtimeViewDelegate, partyRealtime, partyLightFollowCoordinator, profileReturnScreenDelegate,
                feedbackReturnScreenDelegate, feedbackInitialCategoryDelegate, feedbackInitialDescriptionDelegate, authRepository,
                deviceReturnScreenDelegate, deviceSwitchReturnScreenDelegate, bleScanStoppedDelegate, tutorialReturnScreenDelegate,
                partyFollowStatusDelegate, partyControlStatusDelegate, selectedPartyRoomDelegate, connectionSelfCheckReturnScreenDelegate,
                suppressNextMyDevicesBackDelegate, privacyReturnScreenDelegate, privacyResumeDocumentTitleDelegate,
                tutorialFavoritesReturnScreenDelegate, pendingLoginReturnDelegate, pendingPartyJoinRoomDelegate, loginActionStatusDelegate,
                accountManagementReturnScreenDelegate, partyLeaveChoicesDelegate,
            )()
            // All six device screens share DeviceScreensContent, which gets the current screen as
            // a value to pick its page. The bracelet broadcast flag is also read here, so toggling
            // it recomposes the device pages. navigateBack is passed so their back buttons follow
            // the same route as the system back.
            AppScreen.MyDevices, AppScreen.DeviceManagement, AppScreen.DeviceSwitch, AppScreen.DeviceLightSync,
            AppScreen.DeviceSettings, AppScreen.LightstickProfile ->
                DeviceScreensContent(
                    currentScreenDelegate.value, currentScreenDelegate, devices, bleController, transmitterSession,
                    transmitterReturnScreenDelegate, account, authSessionDelegate, authRepository, accountRepository, mainHandler,
                    refreshDeviceProtocol, profileReturnScreenDelegate, deviceReturnScreenDelegate, navigateBack,
                    startBleScan, braceletBroadcastModeEnabledDelegate.value, protocolSyncRepository, advancedProtocolCatalogDelegate,
                )
            // Current tones and appearance index go in as values, and the two lambdas write them
            // back into their holders. Each choice recomposes this screen and every reader of
            // those holders.
            AppScreen.ThemeColors -> NativeThemeSettings(
                themeTonesDelegate.value,
                themeAppearanceIndexDelegate.intValue,
                { themeTonesDelegate.value = it },
                { themeAppearanceIndexDelegate.intValue = it },
                navigateBack,
            )
            // The trailing lambda increments a counter rather than setting a flag, so every call
            // changes its value, even repeated calls. For example, 3 becomes 4. The address
            // actions below also receive this counter.
            AppScreen.Checkin, AppScreen.VipBenefits -> GrowthRouteContent(
                currentScreenDelegate.value, account, growthStore, authRepository, accountRepository,
                authSessionDelegate, currentScreenDelegate,
            ) { accountRefreshDelegate.intValue++ }
            // The three toolbox routes share one composable and the same toolbox states as the
            // Toolbox tab. The route itself reads currentScreenDelegate to move between category,
            // search and detail.
            AppScreen.ToolboxCategory, AppScreen.ToolboxSearch, AppScreen.ToolboxDetail ->
                ToolboxRouteContent(toolbox, contentRepository, mainHandler, currentScreenDelegate)
            // Receives the BLE permission status as a writable holder but the scan status only as
            // a value. It also gets the same launcher, permission list and startBleScan used by
            // the device and light screens.
            AppScreen.ConnectionSelfCheck -> ConnectionSelfCheckScreen(
                blePermissionStatusDelegate, devices.bleScanStatus.value, permissionLauncher, runtimePermissions, startBleScan, navigateBack,
            )
            // Shares the item, status and generation holders with HomeDashboard, so notifications
            // loaded or marked on either screen appear on the other.
            AppScreen.HomeNotifications -> HomeNotificationsRoute(
                authSessionDelegate, authRepository, accountRepository, homeNotificationItemsDelegate, homeNotificationStatusDelegate,
                homeNotificationGenerationDelegate, currentScreenDelegate, pendingLoginReturnDelegate, navigateBack,
            )
            // homeStickDraft is remembered above the when, so it survives every screen change for
            // as long as BelnefenAppContent stays composed. That is what allows a value set here
            // to reach the Light tab after going back.
            AppScreen.HomeStyleSettings -> HomeStyleSettingsScreen(navigateBack) {
                // The placement is read from preferences into the draft before navigateBack runs,
                // so HomeDashboard sees the new draft from its first composition after returning.
                homeStickDraft.value = HomeStickPlacement.read(homeStylePreferences(context))
                navigateBack()
            }
            AppScreen.HelpCenter, AppScreen.Feedback -> FeedbackRouteContent(
                currentScreenDelegate.value, authSessionDelegate, authRepository, supportRepository, mainHandler, currentScreenDelegate,
                feedbackReturnScreenDelegate, navigateBack,
            )
            // ProfileDraftAction is remembered with only the two repositories as keys. It lives
            // inside this branch, so it is rebuilt each time the user opens ProfileDetail again.
            AppScreen.ProfileDetail -> ProfileDetailRouteContent(
                authSessionDelegate, profileRemoteSnapshotDelegate.value, profileSaveStatusDelegate.value,
                remember(authRepository, accountRepository) {
                    // Gets profileRequestGenerationDelegate alongside the snapshot and status
                    // holders, the same counter pattern the address, party and tutorial request
                    // generations use.
                    ProfileDraftAction(
                        authRepository, context, authSessionDelegate, profileRequestGenerationDelegate, accountRepository, mainHandler,
                        profileSaveStatusDelegate, profileRemoteSnapshotDelegate, profileRemoteStatusDelegate,
                    )
                },
                navigateBack,
            )
            // Both the notification and cache actions are constructed when tapped and invoked
            // immediately, so each tap works with a new object. The cache action gets a busy flag
            // and an active-task counter, as well as the byte counts and message it reports back
            // through its holders.
            AppScreen.Settings -> SettingsScreen(
                notificationPermissionStatusDelegate.value, cacheClearMessageDelegate.value,
                onNotifications = { LauncherAction(context, notificationLauncher, notificationPermissionStatusDelegate)() },
                onClearCache = {
                    HandlerAction(
                        cacheOperationBusyDelegate, mainHandler, context, cacheBytesDelegate, cacheClearMessageDelegate,
                        cacheActiveTasksDelegate, cacheProtectedBytesDelegate,
                    )()
                },
                onAccount = { currentScreenDelegate.value = AppScreen.AccountManagement },
                onAddresses = { currentScreenDelegate.value = AppScreen.AddressManage },
                onBack = navigateBack,
            )
            // SetDefaultAddressAction and DeleteAddressAction receive the same eleven arguments
            // and are built on every recomposition, then passed as values. onEdit with a null
            // address leaves the draft null, so NewAddress starts from AddressDraft() and the edit
            // becomes an add. onEdit also clears the save status, so no old message shows on the
            // form. onLogin records AddressManage as the screen to return to before opening Login.
            AppScreen.AddressManage -> AddressManageScreen(
                authSessionDelegate.value, addressRecordsDelegate.value, addressRecordsStatusDelegate.value,
                addressSaveStatusDelegate.value, addressMutationBusyDelegate.value,
                onSetDefault = SetDefaultAddressAction(
                    authRepository, addressSaveStatusDelegate, addressRecordsStatusDelegate, addressMutationBusyDelegate,
                    accountRefreshDelegate, accountRepository, mainHandler, context, savedAddressSummaryDelegate,
                    editingAddressDelegate, pendingAddressDraftDelegate,
                ),
                onDelete = DeleteAddressAction(
                    authRepository, addressSaveStatusDelegate, addressRecordsStatusDelegate, addressMutationBusyDelegate,
                    accountRefreshDelegate, accountRepository, mainHandler, context, savedAddressSummaryDelegate,
                    editingAddressDelegate, pendingAddressDraftDelegate,
                ),
                onEdit = { address ->
                    editingAddressDelegate.value = address
                    pendingAddressDraftDelegate.value = address?.let { AddressDraft(it.receiver, it.phone, it.region, it.detail) }
                    addressSaveStatusDelegate.value = ""
                    currentScreenDelegate.value = AppScreen.NewAddress
                },
                onLogin = {
                    pendingLoginReturnDelegate.value = AppScreen.AddressManage
                    currentScreenDelegate.value = AppScreen.Login
                },
                onBack = navigateBack,
            )
            // The form's edits are written into pendingAddressDraftDelegate through onDraft, so a
            // half-filled draft survives leaving the screen. When it is null, AddressDraft() is
            // used both for display and for saving. The save action is invoked with that draft, a
            // second argument that calls navigateBack, and a third that does nothing.
            AppScreen.NewAddress -> NewAddressScreen(
                editingAddressDelegate.value, pendingAddressDraftDelegate.value ?: AddressDraft(), addressSaveStatusDelegate.value,
                addressMutationBusyDelegate.value,
                onDraft = { pendingAddressDraftDelegate.value = it },
                onSave = {
                    SaveAddressAction(
                        addressSaveStatusDelegate, authRepository, context, addressRecordsStatusDelegate, addressMutationBusyDelegate,
                        accountRefreshDelegate, accountRepository, mainHandler, savedAddressSummaryDelegate, editingAddressDelegate,
                        pendingAddressDraftDelegate, addressStateOwnerDelegate, addressRecordsDelegate, orderRecordsDelegate,
                    )(pendingAddressDraftDelegate.value ?: AddressDraft(), { navigateBack() }, {})
                },
                onBack = navigateBack,
            )
            // The password revision is passed as a plain int, so each change to the counter
            // recomposes the screen. Logout is built as a value on every recomposition, while
            // delete builds its action per tap. Both get the party realtime session, the follow
            // coordinator and the party status holders, along with the auth stores and the
            // navigation holders.
            AppScreen.AccountManagement -> AccountManagementScreen(
                authSessionDelegate.value, accountActionBusyDelegate.value, accountPasswordStatusDelegate.value,
                accountDeleteStatusDelegate.value, passwordSavedRevisionDelegate.intValue,
                onSavePassword = { old, new ->
                    saveAccountPassword(
                        authRepository, context, old, new, accountActionBusyDelegate, accountPasswordStatusDelegate,
                        passwordSavedRevisionDelegate, authSessionDelegate, mainHandler,
                    )
                },
                onLogout = LogoutCurrentAccountAction(
                    authRepository, accountActionBusyDelegate, partyRealtime, partyLightFollowCoordinator, partyFollowStatusDelegate,
                    partyControlStatusDelegate, selectedPartyRoomDelegate, loginActionStatusDelegate, mainHandler, authSessionStore,
                    context, authSessionDelegate, pendingLoginReturnDelegate, pendingPartyJoinRoomDelegate, selectedTabDelegate,
                    currentScreenDelegate,
                ),
                onDelete = {
                    AuthSessionAction(
                        authRepository, accountActionBusyDelegate, accountDeleteStatusDelegate, mainHandler, authSessionStore, context,
                        partyRealtime, partyLightFollowCoordinator, partyFollowStatusDelegate, partyControlStatusDelegate,
                        selectedPartyRoomDelegate, loginActionStatusDelegate, authSessionDelegate, pendingLoginReturnDelegate,
                        pendingPartyJoinRoomDelegate, selectedTabDelegate, currentScreenDelegate,
                    )()
                },
                onLogin = {
                    pendingLoginReturnDelegate.value = AppScreen.AccountManagement
                    currentScreenDelegate.value = AppScreen.Login
                },
                onBack = navigateBack,
            )
            // Both links jump by assigning the screen directly and, unlike the login links, set no
            // return-screen holder first.
            AppScreen.Favorites -> FavoritesScreen(
                onBack = navigateBack,
                onOpenLightControl = { currentScreenDelegate.value = AppScreen.LightControl },
                onOpenParty = { currentScreenDelegate.value = AppScreen.PartyRoomList },
            )
            // This screen is built inline: safeDrawingPadding keeps the list clear of system bars
            // and cutouts, and items are spaced 12 dp apart.
            AppScreen.BraceletBroadcast -> LazyColumn(
                Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The top bar's back arrow uses the same navigateBack as the system back.
                item { IosTopBar("手环广播", navigateBack) }
                // The item is constructed and then invoked with the LazyItemScope as its receiver.
                // onCheck replaces the status with the controller's self-check summary. onStop
                // first cancels and clears the phone effect job, so no holder still points at a
                // cancelled job. It then stops phoneEffectState and finally turns broadcast mode
                // off through its controller and holders.
                item {
                    BraceletBroadcastItem(
                        braceletBroadcastStatusDelegate.value,
                        onCheck = { braceletBroadcastStatusDelegate.value = braceletBroadcastController.selfCheckSummary() },
                        onStop = {
                            phoneEffectJobDelegate.value?.cancel()
                            phoneEffectJobDelegate.value = null
                            phoneEffectState.stop()
                            stopBraceletBroadcastMode(
                                braceletBroadcastController, braceletBroadcastModeEnabledDelegate, braceletBroadcastStatusDelegate,
                            )
                        },
                    )(this)
                }
            }
            else -> Unit
        }
    }
}
