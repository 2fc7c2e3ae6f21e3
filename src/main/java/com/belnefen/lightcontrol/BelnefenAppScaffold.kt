/*
 * Builds the root Compose layer of the app by placing one call to BelnefenAppContent inside a
 * Material3 Scaffold and passing on every value it was given. The class carries no logic. Each
 * constructor value is handed on unchanged and by name, so the holders, repositories, controllers,
 * launchers and callbacks seen here are the same objects the callee sees. Writes made inside the
 * content land in holders that the creator of this object also holds. Adding an input to
 * BelnefenAppContent means adding a constructor parameter here and one more forwarding argument
 * below. Named arguments keep the order of that list from mattering.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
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
import com.belnefen.lightcontrol.ui.screens.settings.ThemeTones
import com.belnefen.lightcontrol.ydp.YdpState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Root scaffold of the app: a transparent, full-screen Scaffold without insets
 * that hosts the app content.
 */
internal class BelnefenAppScaffold(
    private val runtimeTheme: BelnefenRuntimeTheme,
    private val reviewScreen: String,
    private val currentScreenDelegate: MutableState<AppScreen>,
    private val selectedTabDelegate: MutableIntState,
    private val context: Context,
    private val partyRealtimeViewDelegate: State<PartyRealtimeView>,
    private val partyRealtime: PartyRealtimeSession,
    private val partyLightFollowCoordinator: PartyLightFollowCoordinator,
    private val profileReturnScreenDelegate: MutableState<AppScreen>,
    private val feedbackReturnScreenDelegate: MutableState<AppScreen>,
    private val feedbackInitialCategoryDelegate: MutableState<String>,
    private val feedbackInitialDescriptionDelegate: MutableState<String>,
    private val authRepository: DefaultAuthRepository,
    private val deviceReturnScreenDelegate: MutableState<AppScreen>,
    private val deviceSwitchReturnScreenDelegate: MutableState<AppScreen>,
    private val themeAccentColor: Long,
    private val displayedDeviceArtwork: HomeBackgroundAsset,
    private val displayAuthSession: AuthSessionSnapshot,
    private val accountRepository: AccountRepository,
    private val mainHandler: Handler,
    private val pendingNotificationReads: Set<String>,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val runtimePermissions: Array<String>,
    private val startBleScan: () -> Unit,
    private val bleController: NativeLightBleController,
    private val controlTargets: SnapshotStateList<DeviceControlTarget>,
    private val discoveredDevices: SnapshotStateList<LightBleDevice>,
    private val refreshDeviceProtocol: () -> Unit,
    private val profileDeviceAddressDelegate: MutableState<String?>,
    private val ydpStatesDelegate: State<Map<String, YdpState>>,
    private val deviceLocalStore: DeviceLocalStore,
    private val openAdvancedProtocols: () -> Unit,
    private val transmitterReturnScreenDelegate: MutableState<AppScreen?>,
    private val transmitterSession: TxSession,
    private val connectingDeviceAddresses: SnapshotStateList<String>,
    private val selectedToolboxTutorial: ToolboxTutorial,
    private val tutorialFavoritePrefs: SharedPreferences,
    private val braceletBroadcastController: NativeBraceletBroadcastController,
    private val reviewLoggedSession: AuthSessionSnapshot,
    private val authSessionStore: SharedPreferencesAuthSessionStore,
    private val feedbackDraftScopeDelegate: MutableState<String>,
    private val partyRepository: PartyRepository,
    private val authTokenStore: SharedPreferencesAuthTokenStore,
    private val growthStore: GrowthStore,
    private val accountGrowthScope: CoroutineScope,
    private val notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val supportRepository: SupportRepository,
    private val contentRepository: ContentRepository,
    private val selectedToolboxTutorialIdDelegate: MutableState<String>,
    private val lightScreenStates: SaveableStateHolder,
    private val rootBottomBarExtra: Float,
    private val creativeAccess: CreativeFeatureAccess,
    private val protocolSyncRepository: ProtocolSyncRepository,
    private val protocolCatalogStore: LightProtocolCatalogStore,
    private val showRootBottomBar: Boolean,
    private val tutorialReturnScreenDelegate: MutableState<AppScreen>,
    private val partyFollowStatusDelegate: MutableState<String>,
    private val partyControlStatusDelegate: MutableState<String>,
    private val selectedPartyRoomDelegate: MutableState<PartyRoomSummary?>,
    private val connectionSelfCheckReturnScreenDelegate: MutableState<AppScreen>,
    private val suppressNextMyDevicesBackDelegate: MutableState<Boolean>,
    private val privacyReturnScreenDelegate: MutableState<AppScreen>,
    private val privacyResumeDocumentTitleDelegate: MutableState<String>,
    private val tutorialFavoritesReturnScreenDelegate: MutableState<AppScreen>,
    private val pendingLoginReturnDelegate: MutableState<AppScreen>,
    private val pendingPartyJoinRoomDelegate: MutableState<PartyRoomSummary?>,
    private val loginActionStatusDelegate: MutableState<String>,
    private val accountManagementReturnScreenDelegate: MutableState<AppScreen>,
    private val partyLeaveChoicesDelegate: MutableState<Boolean>,
    private val bleScanStoppedDelegate: State<String?>,
    private val authSessionDelegate: MutableState<AuthSessionSnapshot>,
    private val studioScreenStates: SaveableStateHolder,
    private val incomingProgram: String?,
    private val transmitterMusicReady: Boolean,
    private val onIncomingHandled: () -> Unit,
    private val phoneEffectState: PhoneLightEffectState,
    private val controlColorState: LightControlColorState,
    private val toolbox: ToolboxStates,
    private val transmitterStateDelegate: State<TxSessionState>,
    private val braceletBroadcastModeEnabledDelegate: MutableState<Boolean>,
    private val phoneOutputTargetsDelegate: MutableState<Set<String>>,
    private val phoneOutputBroadcastDelegate: MutableState<Boolean>,
    private val phoneEffectJobDelegate: MutableState<Job?>,
    private val homeStickEditRequestedDelegate: MutableState<Boolean>,
    private val homeNotificationItemsDelegate: MutableState<List<HomeNotificationItem>>,
    private val homeNotificationStatusDelegate: MutableState<String>,
    private val homeNotificationGenerationDelegate: MutableIntState,
    private val blePermissionStatusDelegate: MutableState<BlePermissionStatus>,
    private val bleScanStatusDelegate: MutableState<String>,
    private val accountCloudDeviceStatusDelegate: MutableState<String>,
    private val accountCloudDeviceCountDelegate: MutableIntState,
    private val accountCloudDevicesDelegate: MutableState<List<AccountCloudDeviceItem>>,
    private val rememberedDevicesDelegate: State<List<RememberedDevice>>,
    private val deviceProtocolStatusDelegate: MutableState<String>,
    private val pendingHistoryAddressDelegate: MutableState<String>,
    private val isBleReadyDelegate: MutableState<Boolean>,
    private val showDeviceHistoryDelegate: MutableState<Boolean>,
    private val lightControlStatusDelegate: MutableState<String>,
    private val savedToolboxTutorialIdsDelegate: MutableState<Set<String>>,
    private val braceletBroadcastStatusDelegate: MutableState<String>,
    private val vipMemberRemoteStatusDelegate: MutableState<VipMemberRemoteStatus>,
    private val authMeStatusDelegate: MutableState<String>,
    private val accountApiStatusDelegate: MutableState<String>,
    private val accountProtectedStatusDelegate: MutableState<String>,
    private val helpFaqStatusDelegate: MutableState<String>,
    private val mineRecordsStatusDelegate: MutableState<String>,
    private val vipMemberApiStatusDelegate: MutableState<String>,
    private val addressStateOwnerDelegate: MutableState<Pair<Boolean, String>>,
    private val addressRecordsDelegate: MutableState<List<AddressSummary>>,
    private val orderRecordsDelegate: MutableState<List<OrderSummary>>,
    private val addressRecordsStatusDelegate: MutableState<String>,
    private val addressSaveStatusDelegate: MutableState<String>,
    private val addressRequestGenerationDelegate: MutableIntState,
    private val addressMutationBusyDelegate: MutableState<Boolean>,
    private val editingAddressDelegate: MutableState<AddressSummary?>,
    private val savedAddressSummaryDelegate: MutableState<String>,
    private val pendingAddressDraftDelegate: MutableState<AddressDraft?>,
    private val partyRoomsStatusDelegate: MutableState<String>,
    private val partyListGenerationDelegate: MutableIntState,
    private val partyQuotaDelegate: MutableState<PartyQuota>,
    private val partyRoomsDelegate: MutableState<List<PartyRoomSummary>>,
    private val partyCreateStatusDelegate: MutableState<String>,
    private val partyJoinStatusDelegate: MutableState<String>,
    private val partyActionBusyDelegate: MutableState<Boolean>,
    private val partyRoomGenerationDelegate: MutableIntState,
    private val partyRoomDetailStatusDelegate: MutableState<String>,
    private val partyRoomMembersDelegate: MutableState<List<PartyRoomMember>>,
    private val pointsRemoteStatusDelegate: MutableState<PointsRemoteStatus>,
    private val checkinStatusDelegate: MutableState<String>,
    private val growthSnapshotDelegate: State<GrowthSnapshot>,
    private val checkinBusyDelegate: MutableState<Boolean>,
    private val cacheBytesDelegate: MutableState<Long>,
    private val cacheClearMessageDelegate: MutableState<String>,
    private val cacheProtectedBytesDelegate: MutableState<Long>,
    private val cacheOperationBusyDelegate: MutableState<Boolean>,
    private val cacheActiveTasksDelegate: MutableIntState,
    private val themeTonesDelegate: MutableState<ThemeTones>,
    private val themeAppearanceIndexDelegate: MutableIntState,
    private val notificationPermissionStatusDelegate: MutableState<NotificationPermissionStatus>,
    private val accountPasswordStatusDelegate: MutableState<String>,
    private val accountDeleteStatusDelegate: MutableState<String>,
    private val accountActionBusyDelegate: MutableState<Boolean>,
    private val passwordSavedRevisionDelegate: MutableIntState,
    private val activeDeviceAddressDelegate: MutableState<String?>,
    private val readyA3Sessions: SnapshotStateMap<String, Long>,
    private val a3StatesDelegate: State<Map<String, A3Status>>,
    private val a3DetailsDelegate: State<Map<String, A3DeviceDetails>>,
    private val activeDeviceNameDelegate: MutableState<String>,
    private val profileSaveStatusDelegate: MutableState<String>,
    private val profileRemoteSnapshotDelegate: MutableState<ProfileRemoteSnapshot?>,
    private val profileRemoteStatusDelegate: MutableState<String>,
    private val profileRequestGenerationDelegate: MutableIntState,
    private val helpFaqItemsDelegate: MutableState<List<HelpFaqItem>>,
    private val tutorialRequestGenerationDelegate: MutableIntState,
    private val contentApiStatusDelegate: MutableState<String>,
    private val toolboxTutorialListDelegate: MutableState<List<ToolboxTutorial>>,
    private val toolboxSearchQueryDelegate: MutableState<String>,
    private val partyShowSafetyDelegate: MutableState<Boolean>,
    private val partyQuotaLoadingDelegate: MutableState<Boolean>,
    private val partyQuotaErrorDelegate: MutableState<String>,
    private val partyQuotaGenerationDelegate: MutableIntState,
    private val partyRoomActionStatusDelegate: MutableState<String>,
    private val selectedA3Ui: A3UiControl,
    private val displayedDeviceRecord: RememberedDevice?,
    private val lightTimerPowerAction: Array<(() -> Boolean)?>,
    private val currentThemeScheme: ColorScheme,
    private val phoneEffectScope: CoroutineScope,
    private val cachedProtocolCatalogDelegate: MutableState<LightProtocolCatalog>,
    private val advancedProtocolCatalogDelegate: MutableState<LightProtocolCatalog>,
    private val structureRequestedDelegate: MutableState<Boolean>,
    private val discoveredDeviceNameDelegate: MutableState<String>,
    private val bleWriteRevisionDelegate: MutableLongState,
    private val lightTimerStatusDelegate: MutableState<String>,
    private val pendingLightTurnOffRunnableDelegate: MutableState<Runnable?>,
    private val lightTimerDeadlineDelegate: MutableState<Long?>,
    private val lastLightWriteStatusDelegate: MutableState<String>,
    private val homeStickEditingDelegate: MutableState<Boolean>,
    private val protocolManifestStatusDelegate: MutableState<String>,
    private val rootBottomBarHeightDelegate: MutableState<Dp>,
    private val bottomBarDensity: Density,
    private val party: PartyRoot,
    private val devices: DeviceStates,
    private val account: AccountStates,
    private val accountRefreshDelegate: MutableIntState,
) : @Composable () -> Unit {
    // Implementing the composable function type lets an instance be called like a composable
    // lambda, with this method as its body. The method reads no state value itself. Holders such
    // as MutableState, MutableIntState and SnapshotStateList are passed as objects rather than
    // read through .value, so any snapshot read happens inside BelnefenAppContent. Changes to
    // those holders do not need this method to recompose. Plain constructor values like
    // reviewScreen, themeAccentColor, showRootBottomBar, incomingProgram and rootBottomBarExtra
    // are fixed when the instance is built. Showing a new value for any of them takes a new
    // instance.
    @Composable
    override fun invoke() {
            // The scaffold has no top bar, no bottom bar and zero content window insets, so the
            // padding it hands to its content lambda works out to zero on every side. That is why
            // the lambda can ignore it. The Transparent container color means the scaffold paints
            // no background of its own, and whatever is drawn behind it stays visible. With the
            // insets set to zero, no space is kept for the status or navigation bars, so any inset
            // handling has to happen inside the content.
            Scaffold(
                modifier = Modifier.fillMaxSize(),
                containerColor = Color.Transparent,
                contentWindowInsets = WindowInsets(0, 0, 0, 0),
            ) {
                // Everything is forwarded one-to-one. The Array of power actions, the
                // shared-preferences handles, the snapshot lists and maps, and the coroutine
                // scopes are references, so the callee works on the same instances as the creator
                // of this scaffold. Replacing an element of lightTimerPowerAction, changing the
                // contents of controlTargets, or launching in phoneEffectScope is seen on both
                // sides. When you rename or remove a parameter, keep the constructor property and
                // the argument here in step. The compiler reports a missing argument only when the
                // callee's parameter has no default.
                BelnefenAppContent(
                    runtimeTheme = runtimeTheme,
                    reviewScreen = reviewScreen,
                    currentScreenDelegate = currentScreenDelegate,
                    selectedTabDelegate = selectedTabDelegate,
                    context = context,
                    partyRealtimeViewDelegate = partyRealtimeViewDelegate,
                    partyRealtime = partyRealtime,
                    partyLightFollowCoordinator = partyLightFollowCoordinator,
                    profileReturnScreenDelegate = profileReturnScreenDelegate,
                    feedbackReturnScreenDelegate = feedbackReturnScreenDelegate,
                    feedbackInitialCategoryDelegate = feedbackInitialCategoryDelegate,
                    feedbackInitialDescriptionDelegate = feedbackInitialDescriptionDelegate,
                    authRepository = authRepository,
                    deviceReturnScreenDelegate = deviceReturnScreenDelegate,
                    deviceSwitchReturnScreenDelegate = deviceSwitchReturnScreenDelegate,
                    themeAccentColor = themeAccentColor,
                    displayedDeviceArtwork = displayedDeviceArtwork,
                    displayAuthSession = displayAuthSession,
                    accountRepository = accountRepository,
                    mainHandler = mainHandler,
                    pendingNotificationReads = pendingNotificationReads,
                    permissionLauncher = permissionLauncher,
                    runtimePermissions = runtimePermissions,
                    startBleScan = startBleScan,
                    bleController = bleController,
                    controlTargets = controlTargets,
                    discoveredDevices = discoveredDevices,
                    refreshDeviceProtocol = refreshDeviceProtocol,
                    profileDeviceAddressDelegate = profileDeviceAddressDelegate,
                    ydpStatesDelegate = ydpStatesDelegate,
                    deviceLocalStore = deviceLocalStore,
                    openAdvancedProtocols = openAdvancedProtocols,
                    transmitterReturnScreenDelegate = transmitterReturnScreenDelegate,
                    transmitterSession = transmitterSession,
                    connectingDeviceAddresses = connectingDeviceAddresses,
                    selectedToolboxTutorial = selectedToolboxTutorial,
                    tutorialFavoritePrefs = tutorialFavoritePrefs,
                    braceletBroadcastController = braceletBroadcastController,
                    reviewLoggedSession = reviewLoggedSession,
                    authSessionStore = authSessionStore,
                    feedbackDraftScopeDelegate = feedbackDraftScopeDelegate,
                    partyRepository = partyRepository,
                    authTokenStore = authTokenStore,
                    growthStore = growthStore,
                    accountGrowthScope = accountGrowthScope,
                    notificationLauncher = notificationLauncher,
                    supportRepository = supportRepository,
                    contentRepository = contentRepository,
                    selectedToolboxTutorialIdDelegate = selectedToolboxTutorialIdDelegate,
                    lightScreenStates = lightScreenStates,
                    rootBottomBarExtra = rootBottomBarExtra,
                    creativeAccess = creativeAccess,
                    protocolSyncRepository = protocolSyncRepository,
                    protocolCatalogStore = protocolCatalogStore,
                    showRootBottomBar = showRootBottomBar,
                    tutorialReturnScreenDelegate = tutorialReturnScreenDelegate,
                    partyFollowStatusDelegate = partyFollowStatusDelegate,
                    partyControlStatusDelegate = partyControlStatusDelegate,
                    selectedPartyRoomDelegate = selectedPartyRoomDelegate,
                    connectionSelfCheckReturnScreenDelegate = connectionSelfCheckReturnScreenDelegate,
                    suppressNextMyDevicesBackDelegate = suppressNextMyDevicesBackDelegate,
                    privacyReturnScreenDelegate = privacyReturnScreenDelegate,
                    privacyResumeDocumentTitleDelegate = privacyResumeDocumentTitleDelegate,
                    tutorialFavoritesReturnScreenDelegate = tutorialFavoritesReturnScreenDelegate,
                    pendingLoginReturnDelegate = pendingLoginReturnDelegate,
                    pendingPartyJoinRoomDelegate = pendingPartyJoinRoomDelegate,
                    loginActionStatusDelegate = loginActionStatusDelegate,
                    accountManagementReturnScreenDelegate = accountManagementReturnScreenDelegate,
                    partyLeaveChoicesDelegate = partyLeaveChoicesDelegate,
                    bleScanStoppedDelegate = bleScanStoppedDelegate,
                    authSessionDelegate = authSessionDelegate,
                    studioScreenStates = studioScreenStates,
                    incomingProgram = incomingProgram,
                    transmitterMusicReady = transmitterMusicReady,
                    onIncomingHandled = onIncomingHandled,
                    phoneEffectState = phoneEffectState,
                    controlColorState = controlColorState,
                    toolbox = toolbox,
                    transmitterStateDelegate = transmitterStateDelegate,
                    braceletBroadcastModeEnabledDelegate = braceletBroadcastModeEnabledDelegate,
                    phoneOutputTargetsDelegate = phoneOutputTargetsDelegate,
                    phoneOutputBroadcastDelegate = phoneOutputBroadcastDelegate,
                    phoneEffectJobDelegate = phoneEffectJobDelegate,
                    homeStickEditRequestedDelegate = homeStickEditRequestedDelegate,
                    homeNotificationItemsDelegate = homeNotificationItemsDelegate,
                    homeNotificationStatusDelegate = homeNotificationStatusDelegate,
                    homeNotificationGenerationDelegate = homeNotificationGenerationDelegate,
                    blePermissionStatusDelegate = blePermissionStatusDelegate,
                    bleScanStatusDelegate = bleScanStatusDelegate,
                    accountCloudDeviceStatusDelegate = accountCloudDeviceStatusDelegate,
                    accountCloudDeviceCountDelegate = accountCloudDeviceCountDelegate,
                    accountCloudDevicesDelegate = accountCloudDevicesDelegate,
                    rememberedDevicesDelegate = rememberedDevicesDelegate,
                    deviceProtocolStatusDelegate = deviceProtocolStatusDelegate,
                    pendingHistoryAddressDelegate = pendingHistoryAddressDelegate,
                    isBleReadyDelegate = isBleReadyDelegate,
                    showDeviceHistoryDelegate = showDeviceHistoryDelegate,
                    lightControlStatusDelegate = lightControlStatusDelegate,
                    savedToolboxTutorialIdsDelegate = savedToolboxTutorialIdsDelegate,
                    braceletBroadcastStatusDelegate = braceletBroadcastStatusDelegate,
                    vipMemberRemoteStatusDelegate = vipMemberRemoteStatusDelegate,
                    authMeStatusDelegate = authMeStatusDelegate,
                    accountApiStatusDelegate = accountApiStatusDelegate,
                    accountProtectedStatusDelegate = accountProtectedStatusDelegate,
                    helpFaqStatusDelegate = helpFaqStatusDelegate,
                    mineRecordsStatusDelegate = mineRecordsStatusDelegate,
                    vipMemberApiStatusDelegate = vipMemberApiStatusDelegate,
                    addressStateOwnerDelegate = addressStateOwnerDelegate,
                    addressRecordsDelegate = addressRecordsDelegate,
                    orderRecordsDelegate = orderRecordsDelegate,
                    addressRecordsStatusDelegate = addressRecordsStatusDelegate,
                    addressSaveStatusDelegate = addressSaveStatusDelegate,
                    addressRequestGenerationDelegate = addressRequestGenerationDelegate,
                    addressMutationBusyDelegate = addressMutationBusyDelegate,
                    editingAddressDelegate = editingAddressDelegate,
                    savedAddressSummaryDelegate = savedAddressSummaryDelegate,
                    pendingAddressDraftDelegate = pendingAddressDraftDelegate,
                    partyRoomsStatusDelegate = partyRoomsStatusDelegate,
                    partyListGenerationDelegate = partyListGenerationDelegate,
                    partyQuotaDelegate = partyQuotaDelegate,
                    partyRoomsDelegate = partyRoomsDelegate,
                    partyCreateStatusDelegate = partyCreateStatusDelegate,
                    partyJoinStatusDelegate = partyJoinStatusDelegate,
                    partyActionBusyDelegate = partyActionBusyDelegate,
                    partyRoomGenerationDelegate = partyRoomGenerationDelegate,
                    partyRoomDetailStatusDelegate = partyRoomDetailStatusDelegate,
                    partyRoomMembersDelegate = partyRoomMembersDelegate,
                    pointsRemoteStatusDelegate = pointsRemoteStatusDelegate,
                    checkinStatusDelegate = checkinStatusDelegate,
                    growthSnapshotDelegate = growthSnapshotDelegate,
                    checkinBusyDelegate = checkinBusyDelegate,
                    cacheBytesDelegate = cacheBytesDelegate,
                    cacheClearMessageDelegate = cacheClearMessageDelegate,
                    cacheProtectedBytesDelegate = cacheProtectedBytesDelegate,
                    cacheOperationBusyDelegate = cacheOperationBusyDelegate,
                    cacheActiveTasksDelegate = cacheActiveTasksDelegate,
                    themeTonesDelegate = themeTonesDelegate,
                    themeAppearanceIndexDelegate = themeAppearanceIndexDelegate,
                    notificationPermissionStatusDelegate = notificationPermissionStatusDelegate,
                    accountPasswordStatusDelegate = accountPasswordStatusDelegate,
                    accountDeleteStatusDelegate = accountDeleteStatusDelegate,
                    accountActionBusyDelegate = accountActionBusyDelegate,
                    passwordSavedRevisionDelegate = passwordSavedRevisionDelegate,
                    activeDeviceAddressDelegate = activeDeviceAddressDelegate,
                    readyA3Sessions = readyA3Sessions,
                    a3StatesDelegate = a3StatesDelegate,
                    a3DetailsDelegate = a3DetailsDelegate,
                    activeDeviceNameDelegate = activeDeviceNameDelegate,
                    profileSaveStatusDelegate = profileSaveStatusDelegate,
                    profileRemoteSnapshotDelegate = profileRemoteSnapshotDelegate,
                    profileRemoteStatusDelegate = profileRemoteStatusDelegate,
                    profileRequestGenerationDelegate = profileRequestGenerationDelegate,
                    helpFaqItemsDelegate = helpFaqItemsDelegate,
                    tutorialRequestGenerationDelegate = tutorialRequestGenerationDelegate,
                    contentApiStatusDelegate = contentApiStatusDelegate,
                    toolboxTutorialListDelegate = toolboxTutorialListDelegate,
                    toolboxSearchQueryDelegate = toolboxSearchQueryDelegate,
                    partyShowSafetyDelegate = partyShowSafetyDelegate,
                    partyQuotaLoadingDelegate = partyQuotaLoadingDelegate,
                    partyQuotaErrorDelegate = partyQuotaErrorDelegate,
                    partyQuotaGenerationDelegate = partyQuotaGenerationDelegate,
                    partyRoomActionStatusDelegate = partyRoomActionStatusDelegate,
                    selectedA3Ui = selectedA3Ui,
                    displayedDeviceRecord = displayedDeviceRecord,
                    lightTimerPowerAction = lightTimerPowerAction,
                    currentThemeScheme = currentThemeScheme,
                    phoneEffectScope = phoneEffectScope,
                    cachedProtocolCatalogDelegate = cachedProtocolCatalogDelegate,
                    advancedProtocolCatalogDelegate = advancedProtocolCatalogDelegate,
                    structureRequestedDelegate = structureRequestedDelegate,
                    discoveredDeviceNameDelegate = discoveredDeviceNameDelegate,
                    bleWriteRevisionDelegate = bleWriteRevisionDelegate,
                    lightTimerStatusDelegate = lightTimerStatusDelegate,
                    pendingLightTurnOffRunnableDelegate = pendingLightTurnOffRunnableDelegate,
                    lightTimerDeadlineDelegate = lightTimerDeadlineDelegate,
                    lastLightWriteStatusDelegate = lastLightWriteStatusDelegate,
                    homeStickEditingDelegate = homeStickEditingDelegate,
                    protocolManifestStatusDelegate = protocolManifestStatusDelegate,
                    rootBottomBarHeightDelegate = rootBottomBarHeightDelegate,
                    bottomBarDensity = bottomBarDensity,
                    party = party,
                    devices = devices,
                    account = account,
                    accountRefreshDelegate = accountRefreshDelegate,
                )
        }
    }
}
