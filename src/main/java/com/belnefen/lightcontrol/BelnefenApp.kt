/*
 * Creates and remembers the app-wide state at the root: the auth stores and the one API client,
 * the repositories built on that client, the BLE, bracelet and transmitter controllers, the party
 * root and the holders that the screens read and write. Effects keyed on the current screen, tab,
 * session and a refresh counter reload account data, and each sign-in syncs the protocol catalog
 * and installs its profiles in the BLE controller. BLE events reach the device holders through a
 * one-slot listener array that is filled once those holders exist. Everything is then passed by
 * name to BelnefenAppScaffold inside a MaterialTheme built from the stored tones and appearance.
 * Disposal effects hand the controllers and pending jobs to their clean-up when the root leaves
 * composition.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.belnefen.lightcontrol.access.CreativeFeatureAccess
import com.belnefen.lightcontrol.access.CreativeFeatureLifecycle
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthSessionStore
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthTokenStore
import com.belnefen.lightcontrol.ble.LightBleDevice
import com.belnefen.lightcontrol.ble.LightBleEventListener
import com.belnefen.lightcontrol.ble.NativeBraceletBroadcastController
import com.belnefen.lightcontrol.ble.NativeLightBleController
import com.belnefen.lightcontrol.data.account.AccountRepository
import com.belnefen.lightcontrol.data.account.DeviceGrowthTracker
import com.belnefen.lightcontrol.data.account.GrowthStore
import com.belnefen.lightcontrol.data.content.ContentRepository
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyLightSyncStreamClient
import com.belnefen.lightcontrol.data.party.PartyRepository
import com.belnefen.lightcontrol.data.protocol.ProtocolSyncRepository
import com.belnefen.lightcontrol.protocol.AdvancedProtocolStore
import com.belnefen.lightcontrol.data.support.SupportRepository
import com.belnefen.lightcontrol.devices.DeviceLocalStore
import com.belnefen.lightcontrol.devices.LightControlColorState
import com.belnefen.lightcontrol.network.BelnefenApiClient
import com.belnefen.lightcontrol.permissions.NotificationPermissionChecker
import com.belnefen.lightcontrol.protocol.A3DeviceDetails
import com.belnefen.lightcontrol.protocol.LightProtocolCatalog
import com.belnefen.lightcontrol.protocol.LightProtocolCatalogStore
import com.belnefen.lightcontrol.protocol.PhoneLightEffectState
import com.belnefen.lightcontrol.transmitter.TxSession
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundAsset
import com.belnefen.lightcontrol.updates.AppUpdateHost
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import androidx.compose.foundation.isSystemInDarkTheme
import com.belnefen.lightcontrol.ui.screens.settings.NativeThemeSettings
import com.belnefen.lightcontrol.ui.screens.settings.ThemeTones

/**
 * Root composable of the app, called by MainActivity. It holds the app's state, theme and
 * repositories, all of which it hands to BelnefenAppContent, which shows one AppScreen at a time.
 * A value that belongs to a screen not built yet is a plain state here.
 */
@Composable
internal fun BelnefenApp(
    reviewScreen: String,
    incomingProgram: String?,
    onIncomingProgramConsumed: () -> Unit,
) {
    // rememberSaveable keeps the current screen across configuration changes and recreation of the
    // activity's saved state; it starts on Main.
    val currentScreenDelegate = rememberSaveable { mutableStateOf(AppScreen.Main) }
    // A review start (debuggable builds only, see MainActivity) opens the named screen.
    LaunchedEffect(reviewScreen) {
        // When reviewScreenTarget returns null, the current screen is left as it is.
        reviewScreenTarget(reviewScreen)?.let { currentScreenDelegate.value = it }
    }
    // The composition's context, which is handed to the preference stores and controllers created
    // below.
    val context = LocalContext.current
    // A single main-looper handler that the worker threads and callbacks below use to bring their
    // results back to the UI thread.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // The selected bottom tab as an AppTab ordinal, saved across recreation and starting at the
    // first tab.
    val selectedTabDelegate = rememberSaveable { mutableIntStateOf(0) }
    // The account: stores, one API client for the business API, and the repositories on it.
    val authSessionStore = remember { SharedPreferencesAuthSessionStore(context) }
    // The token store is shared by the API client, the auth repository, creative access and the
    // party root, so they all see the same token.
    val authTokenStore = remember { SharedPreferencesAuthTokenStore(context) }
    // The session is snapshotted once into state. Later changes reach the UI only when something
    // writes a new snapshot here, as the API client's callback does.
    val authSessionDelegate = remember { mutableStateOf(authSessionStore.snapshot()) }
    // A request that finds the session invalid has cleared the token under the token store's lock,
    // which a login also holds while it saves; the rest of the local session goes with it there,
    // and the screen follows on the main thread.
    val apiClient = remember {
        BelnefenApiClient(authTokenStore) {
            authSessionStore.clear()
            // The snapshot is taken inside the posted block, after the clear, so it reads the
            // signed-out session.
            mainHandler.post { authSessionDelegate.value = authSessionStore.snapshot() }
        }
    }
    // The auth repository uses the same client and both stores, so its logins and the client's
    // session clearing act on one token.
    val authRepository = remember { DefaultAuthRepository(apiClient, authTokenStore, authSessionStore) }
    // The account, support and content repositories each get this same client instance.
    val accountRepository = remember { AccountRepository(apiClient) }
    val supportRepository = remember { SupportRepository(apiClient) }
    val contentRepository = remember { ContentRepository(apiClient) }
    // Creative access gets both stores as well as the client.
    val creativeAccess = remember { CreativeFeatureAccess(apiClient, authSessionStore, authTokenStore) }
    // CreativeFeatureLifecycle is called as a composable here, so whatever effects it holds follow
    // the root's lifetime.
    CreativeFeatureLifecycle(creativeAccess)
    // A program file handed to MainActivity opens in Light Studio, which takes it in.
    LaunchedEffect(incomingProgram) {
        // Only a non-null program switches the screen. When the value returns to null after
        // onIncomingProgramConsumed, the effect runs again but leaves the screen alone.
        if (incomingProgram != null) currentScreenDelegate.value = AppScreen.LightStudio
    }
    // One growth store serves the device tracker, the refresh effect and the scaffold, and its
    // state is collected below.
    val growthStore = remember { GrowthStore(context) }
    val protocolSyncRepository = remember { ProtocolSyncRepository(apiClient) }
    // The catalog store is read once at start and also handed to syncProtocolCatalog on each sync.
    val protocolCatalogStore = remember { LightProtocolCatalogStore(context) }
    // A missing cached catalog falls back to the empty catalog, so the profile lists taken from it
    // are empty rather than null.
    val cachedProtocolCatalogDelegate = remember { mutableStateOf(protocolCatalogStore.load() ?: LightProtocolCatalog.Empty) }
    // The advanced catalog is loaded only at first composition; later changes to its store are not
    // read here.
    val advancedProtocolCatalogDelegate = remember { mutableStateOf(AdvancedProtocolStore(context).load() ?: LightProtocolCatalog.Empty) }
    // The account and toolbox holders come in remembered bundles whose fields are unpacked by name
    // below.
    val account = rememberAccountStates()
    val toolbox = rememberToolboxStates()
    // This scope is cancelled when the root leaves composition, which also ends any catalog sync
    // it launched.
    val accountScope = rememberCoroutineScope()
    // A screen's refresh action reads its account state again.
    val accountRefreshDelegate = remember { mutableIntStateOf(0) }
    // The effect restarts, cancelling its previous run, whenever the screen, the tab, the session
    // snapshot or the refresh counter changes. Incrementing the counter forces a reload without
    // moving to another screen.
    LaunchedEffect(currentScreenDelegate.value, selectedTabDelegate.intValue, authSessionDelegate.value, accountRefreshDelegate.intValue) {
        // The root's reloads of the device list and the VIP screen's account data.
        belnefenAppRefresh(
            currentScreenDelegate, account.accountCloudDeviceStatusDelegate, authRepository, authSessionDelegate,
            account.accountCloudDeviceCountDelegate, account.accountCloudDevicesDelegate, accountRepository, mainHandler,
            account.mineRecordsStatusDelegate, account.accountApiStatusDelegate, account.vipMemberApiStatusDelegate, growthStore,
            account.pointsRemoteStatusDelegate, account.profileRemoteSnapshotDelegate, account.profileRemoteStatusDelegate,
            account.vipMemberRemoteStatusDelegate,
        )
        // The account screens' own reads are started after belnefenAppRefresh, within the same run
        // of the effect.
        accountScreenRefresh(
            account, currentScreenDelegate, selectedTabDelegate, authSessionDelegate, context, authRepository,
            accountRepository, supportRepository, growthStore, mainHandler,
        )
    }
    // The app's BLE scan and connections; its scan also finds transmitters. The bundled profile
    // table holds no values in this source, so it starts from the cached catalog's profiles.
    // The device screens' holders follow the controller's events; a connected device is bound to the account.
    val bleEvents = remember { arrayOfNulls<LightBleEventListener>(1) }
    val deviceGrowthTracker = remember { DeviceGrowthTracker(authRepository, accountRepository, growthStore) }
    // DeviceStates is built once, and its store, address holders and search are used throughout
    // the rest of the root.
    val devices = remember { DeviceStates(context) }
    // The controller is built once with the profiles of the catalog that was cached at first
    // composition; later catalogs reach it only through installEffectiveProfiles.
    val bleController = remember {
        NativeLightBleController(
            context, cachedProtocolCatalogDelegate.value.protocols.mapNotNull { it.profile },
            // The light screen's listener (set below, once its states stand) moves the device holders too.
            listener = { event -> bleEvents[0]?.onBleEvent(event) },
        )
    }
    val braceletBroadcastController = remember { NativeBraceletBroadcastController(context) }
    // A synced catalog's light profiles go to the BLE controller, whose scans then match them.
    val refreshDeviceProtocol: () -> Unit = {
        accountScope.launch {
            // The sync runs in the account scope and reports into the manifest status holder.
            val summary = syncProtocolCatalog(
                protocolSyncRepository, protocolCatalogStore, cachedProtocolCatalogDelegate, account.protocolManifestStatusDelegate,
            )
            // Only an applied catalog is installed; any other outcome leaves the controller's
            // profiles as they were.
            if (summary.outcome == ProtocolCatalogApplyOutcome.CatalogApplied) {
                // mapNotNull skips catalog entries that carry no profile.
                summary.catalog?.let { catalog -> bleController.installEffectiveProfiles(catalog.protocols.mapNotNull { it.profile }) }
            }
        }
    }
    // The full protocol catalog comes with an account: it is synced on each sign-in.
    LaunchedEffect(authSessionDelegate.value.isLoggedIn) {
        // Keyed on the logged-in flag, this runs at first composition when already signed in and
        // on each change to signed in. It does nothing on sign-out or when a new snapshot keeps
        // the same flag.
        if (authSessionDelegate.value.isLoggedIn) refreshDeviceProtocol()
    }
    // The controller's flows are collected into state, so recomposition follows scan stops and
    // changes in the YDP states, A3 states and A3 details.
    val bleScanStoppedDelegate = bleController.getScanStopped().collectAsState()
    val ydpStatesDelegate = bleController.getYdpStates().collectAsState()
    val a3StatesDelegate = bleController.getA3States().collectAsState()
    val a3DetailsDelegate = bleController.getA3Details().collectAsState()
    // Permission status is read once here, then read again after each permission request and at
    // the start of each scan.
    val blePermissionStatusDelegate = remember { mutableStateOf(bleController.permissionStatus()) }
    val isBleReadyDelegate = remember { mutableStateOf(false) }
    // A3 session tokens keyed by device address, handed to the BLE listener below. The A3 bundle
    // uses 0 for an address that has no entry.
    val readyA3Sessions = remember { mutableStateMapOf<String, Long>() }
    // Names of the active and the discovered device, held as plain strings that the BLE listener
    // is given.
    val activeDeviceNameDelegate = remember { mutableStateOf("") }
    val discoveredDeviceNameDelegate = remember { mutableStateOf("") }
    // The device holders (DeviceStates) are the app's one copy of the found, connecting and connected
    // devices, the active light and the remembered devices; BelnefenBleEventListener moves them.
    val rememberedDevicesDelegate = devices.store.records.collectAsState()
    // Computed once, because the SDK level cannot change while the app runs.
    val runtimePermissions = remember { blePermissions() }
    // The grant map in the result is ignored; the status is read again from the controller
    // instead.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        blePermissionStatusDelegate.value = bleController.permissionStatus()
    }
    val notificationPermissionStatusDelegate = remember { mutableStateOf(NotificationPermissionChecker.status(context)) }
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        notificationPermissionStatusDelegate.value = NotificationPermissionChecker.status(context)
    }
    // A scan needs the Bluetooth permissions: without them the system is asked for them first.
    val startBleScan: () -> Unit = {
        blePermissionStatusDelegate.value = bleController.permissionStatus()
        if (blePermissionStatusDelegate.value != com.belnefen.lightcontrol.ble.BlePermissionStatus.GRANTED) {
            // Anything other than GRANTED requests the permissions instead of scanning. The
            // callback above only updates the status, so the scan does not start by itself after a
            // grant.
            permissionLauncher.launch(runtimePermissions)
        } else {
            // With permissions in place, the device holders run the search through the controller.
            devices.search(bleController)
        }
    }
    // The party root gets the active address as a lambda, so it reads the current address each
    // time it calls, not the one at creation.
    val party = remember {
        PartyRoot(context, apiClient, authRepository, mainHandler, bleController, authTokenStore) {
            devices.activeDeviceAddress.value
        }
    }
    val partyLightFollowCoordinator = party.follow
    // The party realtime view is collected so that the scaffold recomposes when the room's view
    // changes.
    val partyRealtimeViewDelegate = party.realtime.view.collectAsState()
    // The transmitter's session, and the screen that opened the transmitter, to return to.
    val transmitterReturnScreenDelegate = remember { mutableStateOf<AppScreen?>(null) }
    // The transmitter session wraps the controller's transmitter and is built once.
    val transmitterSession = remember { TxSession(bleController.getTransmitter()) }
    val transmitterStateDelegate = transmitterSession.state.collectAsState()
    // Music needs both a transmitter device and a sync profile; if either is null, this is false.
    val transmitterMusicReady = transmitterStateDelegate.value.device != null && transmitterStateDelegate.value.syncProfile != null
    val rememberedDevices = rememberedDevicesDelegate.value
    // The displayed record is the remembered device whose address matches the active one; having
    // no active device or no match gives null.
    val displayedDeviceRecord = rememberedDevices.firstOrNull { it.address == devices.activeDeviceAddress.value }
    // Without a record the artwork falls back to an empty URI, zoom 1 and offset 0, 0.
    val displayedDeviceArtwork = HomeBackgroundAsset(
        displayedDeviceRecord?.avatarUri.orEmpty(), displayedDeviceRecord?.avatarZoom ?: 1f,
        displayedDeviceRecord?.avatarX ?: 0f, displayedDeviceRecord?.avatarY ?: 0f,
    )
    // orEmpty turns a null active address into the key used for the A3 map lookups below.
    val activeAddress = devices.activeDeviceAddress.value.orEmpty()
    // The A3 bundle is rebuilt on every recomposition from the active address. Its lambdas capture
    // that address, so they act on whichever device was active when the bundle was built.
    val selectedA3Ui = A3UiControl(
        address = activeAddress,
        name = activeDeviceNameDelegate.value,
        status = a3StatesDelegate.value[activeAddress],
        identity = null,
        details = a3DetailsDelegate.value[activeAddress] ?: A3DeviceDetails(),
        sessionToken = readyA3Sessions[activeAddress] ?: 0L,
        send = { bleController.writeA3(activeAddress, it) },
        refresh = { bleController.refreshA3(activeAddress) },
        read = { bleController.refreshA3(activeAddress, it) },
        beginPhone = { bleController.beginPhoneOutput(listOf(activeAddress)) },
    )
    // Return screens of the screens opened from more than one place.
    val profileReturnScreenDelegate = remember { mutableStateOf(AppScreen.Main) }
    val feedbackReturnScreenDelegate = remember { mutableStateOf(AppScreen.Main) }
    val deviceReturnScreenDelegate = remember { mutableStateOf(AppScreen.Main) }
    val deviceSwitchReturnScreenDelegate = remember { mutableStateOf(AppScreen.Main) }
    val tutorialReturnScreenDelegate = toolbox.tutorialReturnScreenDelegate
    val connectionSelfCheckReturnScreenDelegate = remember { mutableStateOf(AppScreen.Main) }
    // Privacy and account management default to returning to Settings; the other return screens
    // default to Main.
    val privacyReturnScreenDelegate = remember { mutableStateOf(AppScreen.Settings) }
    val tutorialFavoritesReturnScreenDelegate = remember { mutableStateOf(AppScreen.Main) }
    val accountManagementReturnScreenDelegate = remember { mutableStateOf(AppScreen.Settings) }
    val suppressNextMyDevicesBackDelegate = remember { mutableStateOf(false) }
    val feedbackInitialCategoryDelegate = remember { mutableStateOf("") }
    val feedbackInitialDescriptionDelegate = remember { mutableStateOf("") }
    val feedbackDraftScopeDelegate = remember { mutableStateOf("") }
    val privacyResumeDocumentTitleDelegate = remember { mutableStateOf("") }
    // The party room whose join is pending, or null when there is none.
    val pendingPartyJoinRoomDelegate = remember { mutableStateOf<PartyRoomSummary?>(null) }
    val partyFollowStatusDelegate = party.followStatus
    val partyControlStatusDelegate = party.controlStatus
    val partyLeaveChoicesDelegate = party.leaveChoices
    val partyShowSafetyDelegate = party.showSafety
    // The list generation is a local counter, while the room and quota generations are read from
    // the party root.
    val partyListGenerationDelegate = remember { mutableIntStateOf(0) }
    val partyRoomGenerationDelegate = party.generation
    val partyQuotaGenerationDelegate = party.quotaGeneration
    // Toolbox tutorials.
    // The toolbox's holders are ToolboxStates (toolbox), which its screens and the back share.
    val toolboxTutorialListDelegate = toolbox.toolboxTutorialListDelegate
    val selectedToolboxTutorialIdDelegate = toolbox.selectedToolboxTutorialIdDelegate
    // An id that is not in the loaded list gives a placeholder tutorial with that id and empty
    // text, so the scaffold always receives a tutorial value.
    val selectedToolboxTutorial = toolboxTutorialListDelegate.value.firstOrNull { it.id == selectedToolboxTutorialIdDelegate.value }
        ?: ToolboxTutorial(selectedToolboxTutorialIdDelegate.value, "", "", "", "", "", "", "")
    // Tutorial favourites use their own private preferences file, while the id set in state starts
    // empty.
    val tutorialFavoritePrefs = remember { context.getSharedPreferences("toolbox_tutorial_favorites", Context.MODE_PRIVATE) }
    val savedToolboxTutorialIdsDelegate = remember { mutableStateOf(emptySet<String>()) }
    val toolboxSearchQueryDelegate = toolbox.toolboxSearchQueryDelegate
    val tutorialRequestGenerationDelegate = toolbox.tutorialRequestGenerationDelegate
    val contentApiStatusDelegate = toolbox.contentApiStatusDelegate
    // Home and notifications.
    val homeStickEditRequestedDelegate = remember { mutableStateOf(false) }
    // Requesting an edit and editing are separate flags; only the editing flag hides the bottom
    // bar.
    val homeStickEditingDelegate = remember { mutableStateOf(false) }
    val homeNotificationItemsDelegate = remember { mutableStateOf(emptyList<HomeNotificationItem>()) }
    val homeNotificationStatusDelegate = remember { mutableStateOf("") }
    val homeNotificationGenerationDelegate = remember { mutableIntStateOf(0) }
    // Notification ids whose read mark is pending, passed to the scaffold as a plain set read at
    // each recomposition.
    val pendingNotificationReadsDelegate = remember { mutableStateOf(emptySet<String>()) }
    // Light control, phone output and the bracelet broadcast.
    val phoneEffectState = remember { PhoneLightEffectState() }
    val phoneEffectScope = rememberCoroutineScope()
    val phoneEffectJobDelegate = remember { mutableStateOf<Job?>(null) }
    val phoneOutputTargetsDelegate = remember { mutableStateOf(emptySet<String>()) }
    val phoneOutputBroadcastDelegate = remember { mutableStateOf(false) }
    val braceletBroadcastModeEnabledDelegate = remember { mutableStateOf(false) }
    val braceletBroadcastStatusDelegate = remember { mutableStateOf("") }
    val lightControlStatusDelegate = remember { mutableStateOf("") }
    val deviceProtocolStatusDelegate = remember { mutableStateOf("") }
    val pendingHistoryAddressDelegate = remember { mutableStateOf("") }
    val showDeviceHistoryDelegate = remember { mutableStateOf(false) }
    val structureRequestedDelegate = remember { mutableStateOf(false) }
    // One write revision counter is shared by the BLE listener and the scaffold, since both
    // receive this holder.
    val bleWriteRevisionDelegate = remember { mutableLongStateOf(0L) }
    val lightTimerStatusDelegate = remember { mutableStateOf("") }
    // The runnable of a scheduled turn-off is kept together with the handler, and both are given
    // to the disposal below.
    val pendingLightTurnOffRunnableDelegate = remember { mutableStateOf<Runnable?>(null) }
    // What the app's screen started ends with it: phone effect, broadcast, a pending turn-off, the
    // party room's channel and light follow, device growth, the transmitter and the BLE controller.
    DisposableEffect(Unit) {
        // Keyed on Unit, the effect runs once on entry, and the result that BelnefenAppDisposable
        // returns is disposed once, when the root leaves composition.
        BelnefenAppDisposable(
            braceletBroadcastController, partyLightFollowCoordinator, party.realtime, deviceGrowthTracker, transmitterSession,
            bleController, phoneEffectJobDelegate, pendingLightTurnOffRunnableDelegate, mainHandler,
        )
    }
    // In the background the party room stops its output and music (and an owner pauses a playing room).
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so a new lifecycle owner gets its own observer.
    DisposableEffect(lifecycle) {
        // ON_START and ON_STOP switch the party realtime to the foreground and background; all
        // other events are ignored.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) party.realtime.foreground(true)
            if (event == Lifecycle.Event.ON_STOP) party.realtime.foreground(false)
        }
        lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycle, observer)
    }
    val lightTimerDeadlineDelegate = remember { mutableStateOf<Long?>(null) }
    val lastLightWriteStatusDelegate = remember { mutableStateOf("") }
    // A one-slot array for the light timer's power action, given to the scaffold so the action can
    // be set after this line has run; its slot starts as null.
    val lightTimerPowerAction = remember { arrayOfNulls<() -> Boolean>(1) }
    val controlColorState = remember { LightControlColorState() }
    val a3ConnectionGenerationDelegate = remember { mutableLongStateOf(0L) }
    // remember returns the same listener each time, so the slot is reassigned on each
    // recomposition to the same instance. The controller reads this slot through its lambda, and
    // events that arrive before the first assignment find null and are dropped.
    bleEvents[0] = remember {
        BelnefenBleEventListener(
            mainHandler, devices.discoveredDevices, readyA3Sessions, devices.connectingDeviceAddresses, devices.controlTargets,
            phoneEffectState, deviceGrowthTracker, controlColorState,
            devices.bleScanStatus, devices.store, discoveredDeviceNameDelegate, a3ConnectionGenerationDelegate,
            devices.activeDeviceAddress, activeDeviceNameDelegate, isBleReadyDelegate, context, lightControlStatusDelegate,
            phoneEffectJobDelegate, lastLightWriteStatusDelegate, bleWriteRevisionDelegate,
        )
    }
    // Saveable state holders let the light and studio screens keep their saved UI state while
    // another screen is shown.
    val lightScreenStates = rememberSaveableStateHolder()
    val studioScreenStates = rememberSaveableStateHolder()
    // Account pages beyond the account states.
    val authMeStatusDelegate = remember { mutableStateOf("") }
    val accountProtectedStatusDelegate = remember { mutableStateOf("") }
    val checkinBusyDelegate = remember { mutableStateOf(false) }
    val growthSnapshotDelegate = growthStore.state.collectAsState()
    val accountPasswordStatusDelegate = remember { mutableStateOf("") }
    val accountDeleteStatusDelegate = remember { mutableStateOf("") }
    val accountActionBusyDelegate = remember { mutableStateOf(false) }
    val passwordSavedRevisionDelegate = remember { mutableIntStateOf(0) }
    val profileSaveStatusDelegate = remember { mutableStateOf("") }
    val profileRequestGenerationDelegate = remember { mutableIntStateOf(0) }
    // Settings: cache and theme.
    val cacheBytesDelegate = remember { mutableStateOf(0L) }
    val cacheClearMessageDelegate = remember { mutableStateOf("") }
    val cacheProtectedBytesDelegate = remember { mutableStateOf(0L) }
    val cacheOperationBusyDelegate = remember { mutableStateOf(false) }
    val cacheActiveTasksDelegate = remember { mutableIntStateOf(0) }
    // The theme's colours (ThemeColors saves them) and its appearance: 0 follows the system, 1 light, 2 dark,
    // kept beside the colours.
    val themeTonesDelegate = remember { mutableStateOf(ThemeTones.load(context)) }
    val themePreferences = remember { context.getSharedPreferences("belnefen_theme_local", Context.MODE_PRIVATE) }
    // The appearance index survives recreation and starts from the stored value, or 0 when nothing
    // has been stored.
    val themeAppearanceIndexDelegate = rememberSaveable { mutableIntStateOf(themePreferences.getInt("appearance_index", 0)) }
    // Each change is written back with apply, which stores in the background; the effect also runs
    // once at start and rewrites the value it just loaded.
    LaunchedEffect(themeAppearanceIndexDelegate.intValue) { themePreferences.edit().putInt("appearance_index", themeAppearanceIndexDelegate.intValue).apply() }
    // Dark is chosen for index 2, or for index 0 when the system is dark; index 1 or any other
    // value gives light. Index 0 on a dark system therefore gives dark.
    val runtimeTheme = BelnefenRuntimeTheme(
        appearanceIndex = themeAppearanceIndexDelegate.intValue,
        dark = themeAppearanceIndexDelegate.intValue == 2 || (themeAppearanceIndexDelegate.intValue == 0 && isSystemInDarkTheme()),
        surface = Color.White,
        backgroundGradient = listOf(Color(0xFFF7F2FF), Color(0xFFEDE6FA)),
    )
    // The scheme is built from the stored tones for the chosen darkness and handed to
    // MaterialTheme below.
    val currentThemeScheme = themeTonesDelegate.value.scheme(runtimeTheme.dark)
    // The bottom bar shows on Main, but not while the home's light stick is being edited.
    val density = LocalDensity.current
    // The height starts at 0 dp until the bottom bar writes its measured height, which the content
    // can then keep clear of.
    val rootBottomBarHeightDelegate = remember { mutableStateOf<Dp>(0.dp) }
    // The navigation bar inset in pixels is divided by the density to give dp; for example, 126 px
    // at density 3.0 gives 42.
    val rootBottomBarExtra = WindowInsets.navigationBars.getBottom(density) / density.density
    // The bar shows only on Main, and only while the home stick is not being edited.
    val showRootBottomBar = currentScreenDelegate.value == AppScreen.Main && !homeStickEditingDelegate.value
    MaterialTheme(colorScheme = currentThemeScheme) {
        // The scaffold's result is invoked at once by the trailing parentheses inside this theme.
        // Its accent argument is the primary tone as ARGB masked to an unsigned 32-bit Long, so -1
        // becomes 4294967295.
        BelnefenAppScaffold(
            party = party,
            runtimeTheme = runtimeTheme,
            reviewScreen = reviewScreen,
            currentScreenDelegate = currentScreenDelegate,
            selectedTabDelegate = selectedTabDelegate,
            context = context,
            partyRealtimeViewDelegate = partyRealtimeViewDelegate,
            partyRealtime = party.realtime,
            partyLightFollowCoordinator = partyLightFollowCoordinator,
            profileReturnScreenDelegate = profileReturnScreenDelegate,
            feedbackReturnScreenDelegate = feedbackReturnScreenDelegate,
            feedbackInitialCategoryDelegate = feedbackInitialCategoryDelegate,
            feedbackInitialDescriptionDelegate = feedbackInitialDescriptionDelegate,
            authRepository = authRepository,
            deviceReturnScreenDelegate = deviceReturnScreenDelegate,
            deviceSwitchReturnScreenDelegate = deviceSwitchReturnScreenDelegate,
            themeAccentColor = themeTonesDelegate.value.primary.toArgb().toLong() and 0xFFFFFFFFL,
            displayedDeviceArtwork = displayedDeviceArtwork,
            displayAuthSession = authSessionDelegate.value,
            accountRepository = accountRepository,
            mainHandler = mainHandler,
            pendingNotificationReads = pendingNotificationReadsDelegate.value,
            permissionLauncher = permissionLauncher,
            runtimePermissions = runtimePermissions,
            startBleScan = startBleScan,
            bleController = bleController,
            controlTargets = devices.controlTargets,
            discoveredDevices = devices.discoveredDevices,
            refreshDeviceProtocol = refreshDeviceProtocol,
            profileDeviceAddressDelegate = devices.profileAddress,
            ydpStatesDelegate = ydpStatesDelegate,
            deviceLocalStore = devices.store,
            openAdvancedProtocols = {},
            transmitterReturnScreenDelegate = transmitterReturnScreenDelegate,
            transmitterSession = transmitterSession,
            connectingDeviceAddresses = devices.connectingDeviceAddresses,
            selectedToolboxTutorial = selectedToolboxTutorial,
            tutorialFavoritePrefs = tutorialFavoritePrefs,
            braceletBroadcastController = braceletBroadcastController,
            reviewLoggedSession = authSessionDelegate.value,
            authSessionStore = authSessionStore,
            feedbackDraftScopeDelegate = feedbackDraftScopeDelegate,
            partyRepository = party.repository,
            authTokenStore = authTokenStore,
            growthStore = growthStore,
            accountGrowthScope = accountScope,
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
            selectedPartyRoomDelegate = party.selectedRoom,
            connectionSelfCheckReturnScreenDelegate = connectionSelfCheckReturnScreenDelegate,
            suppressNextMyDevicesBackDelegate = suppressNextMyDevicesBackDelegate,
            privacyReturnScreenDelegate = privacyReturnScreenDelegate,
            privacyResumeDocumentTitleDelegate = privacyResumeDocumentTitleDelegate,
            tutorialFavoritesReturnScreenDelegate = tutorialFavoritesReturnScreenDelegate,
            pendingLoginReturnDelegate = account.pendingLoginReturnDelegate,
            pendingPartyJoinRoomDelegate = pendingPartyJoinRoomDelegate,
            loginActionStatusDelegate = account.loginActionStatusDelegate,
            accountManagementReturnScreenDelegate = accountManagementReturnScreenDelegate,
            partyLeaveChoicesDelegate = partyLeaveChoicesDelegate,
            bleScanStoppedDelegate = bleScanStoppedDelegate,
            authSessionDelegate = authSessionDelegate,
            studioScreenStates = studioScreenStates,
            incomingProgram = incomingProgram,
            transmitterMusicReady = transmitterMusicReady,
            onIncomingHandled = onIncomingProgramConsumed,
            phoneEffectState = phoneEffectState,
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
            bleScanStatusDelegate = devices.bleScanStatus,
            accountCloudDeviceStatusDelegate = account.accountCloudDeviceStatusDelegate,
            accountCloudDeviceCountDelegate = account.accountCloudDeviceCountDelegate,
            accountCloudDevicesDelegate = account.accountCloudDevicesDelegate,
            rememberedDevicesDelegate = rememberedDevicesDelegate,
            deviceProtocolStatusDelegate = deviceProtocolStatusDelegate,
            pendingHistoryAddressDelegate = pendingHistoryAddressDelegate,
            isBleReadyDelegate = isBleReadyDelegate,
            showDeviceHistoryDelegate = showDeviceHistoryDelegate,
            lightControlStatusDelegate = lightControlStatusDelegate,
            savedToolboxTutorialIdsDelegate = savedToolboxTutorialIdsDelegate,
            braceletBroadcastStatusDelegate = braceletBroadcastStatusDelegate,
            vipMemberRemoteStatusDelegate = account.vipMemberRemoteStatusDelegate,
            authMeStatusDelegate = authMeStatusDelegate,
            accountApiStatusDelegate = account.accountApiStatusDelegate,
            accountProtectedStatusDelegate = accountProtectedStatusDelegate,
            helpFaqStatusDelegate = account.helpFaqStatusDelegate,
            mineRecordsStatusDelegate = account.mineRecordsStatusDelegate,
            vipMemberApiStatusDelegate = account.vipMemberApiStatusDelegate,
            addressStateOwnerDelegate = account.addressStateOwnerDelegate,
            addressRecordsDelegate = account.addressRecordsDelegate,
            orderRecordsDelegate = account.orderRecordsDelegate,
            addressRecordsStatusDelegate = account.addressRecordsStatusDelegate,
            addressSaveStatusDelegate = account.addressSaveStatusDelegate,
            addressRequestGenerationDelegate = account.addressRequestGenerationDelegate,
            addressMutationBusyDelegate = account.addressMutationBusyDelegate,
            editingAddressDelegate = account.editingAddressDelegate,
            savedAddressSummaryDelegate = account.savedAddressSummaryDelegate,
            pendingAddressDraftDelegate = account.pendingAddressDraftDelegate,
            partyRoomsStatusDelegate = party.roomsStatus,
            partyListGenerationDelegate = partyListGenerationDelegate,
            partyQuotaDelegate = party.quota,
            partyRoomsDelegate = party.rooms,
            partyCreateStatusDelegate = party.createStatus,
            partyJoinStatusDelegate = party.joinStatus,
            partyActionBusyDelegate = party.busy,
            partyRoomGenerationDelegate = partyRoomGenerationDelegate,
            partyRoomDetailStatusDelegate = party.detailStatus,
            partyRoomMembersDelegate = party.members,
            pointsRemoteStatusDelegate = account.pointsRemoteStatusDelegate,
            checkinStatusDelegate = account.checkinStatusDelegate,
            growthSnapshotDelegate = growthSnapshotDelegate,
            checkinBusyDelegate = checkinBusyDelegate,
            cacheBytesDelegate = cacheBytesDelegate,
            cacheClearMessageDelegate = cacheClearMessageDelegate,
            cacheProtectedBytesDelegate = cacheProtectedBytesDelegate,
            cacheOperationBusyDelegate = cacheOperationBusyDelegate,
            cacheActiveTasksDelegate = cacheActiveTasksDelegate,
            themeAppearanceIndexDelegate = themeAppearanceIndexDelegate,
            notificationPermissionStatusDelegate = notificationPermissionStatusDelegate,
            accountPasswordStatusDelegate = accountPasswordStatusDelegate,
            accountDeleteStatusDelegate = accountDeleteStatusDelegate,
            accountActionBusyDelegate = accountActionBusyDelegate,
            passwordSavedRevisionDelegate = passwordSavedRevisionDelegate,
            activeDeviceAddressDelegate = devices.activeDeviceAddress,
            readyA3Sessions = readyA3Sessions,
            a3StatesDelegate = a3StatesDelegate,
            a3DetailsDelegate = a3DetailsDelegate,
            activeDeviceNameDelegate = activeDeviceNameDelegate,
            profileSaveStatusDelegate = profileSaveStatusDelegate,
            profileRemoteSnapshotDelegate = account.profileRemoteSnapshotDelegate,
            profileRemoteStatusDelegate = account.profileRemoteStatusDelegate,
            profileRequestGenerationDelegate = profileRequestGenerationDelegate,
            helpFaqItemsDelegate = account.helpFaqItemsDelegate,
            tutorialRequestGenerationDelegate = tutorialRequestGenerationDelegate,
            contentApiStatusDelegate = contentApiStatusDelegate,
            toolboxTutorialListDelegate = toolboxTutorialListDelegate,
            toolboxSearchQueryDelegate = toolboxSearchQueryDelegate,
            partyShowSafetyDelegate = partyShowSafetyDelegate,
            partyQuotaLoadingDelegate = party.quotaLoading,
            partyQuotaErrorDelegate = party.quotaError,
            partyQuotaGenerationDelegate = partyQuotaGenerationDelegate,
            partyRoomActionStatusDelegate = party.actionStatus,
            selectedA3Ui = selectedA3Ui,
            displayedDeviceRecord = displayedDeviceRecord,
            lightTimerPowerAction = lightTimerPowerAction,
            controlColorState = controlColorState,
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
            protocolManifestStatusDelegate = account.protocolManifestStatusDelegate,
            rootBottomBarHeightDelegate = rootBottomBarHeightDelegate,
            bottomBarDensity = density,
            devices = devices,
            account = account,
            themeTonesDelegate = themeTonesDelegate,
            accountRefreshDelegate = accountRefreshDelegate,
            toolbox = toolbox,
        )()
        // The update dialog of the check on start (MainActivity) and of a manual check.
        AppUpdateHost()
    }
}

/** The runtime permissions that the app's Bluetooth scan, connections and broadcast need on this SDK. */
private fun blePermissions(): Array<String> =
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
        // From Android 12 (API 31) onward, scanning, connecting and advertising each need their
        // own Bluetooth runtime permission.
        arrayOf(
            android.Manifest.permission.BLUETOOTH_SCAN,
            android.Manifest.permission.BLUETOOTH_CONNECT,
            android.Manifest.permission.BLUETOOTH_ADVERTISE,
        )
    } else {
        // Before Android 12, a BLE scan needs fine location at runtime.
        arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION)
    }
