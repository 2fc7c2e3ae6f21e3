/*
 * Builds the Light tab's home dashboard from shared states owned higher up. It reads the home
 * style from its shared preferences, works out which device to show and in which state, and passes
 * all of this with the navigation callbacks to HomeDashboardBoxLambda, whose result is invoked at
 * once inside a full-size BoxWithConstraints. A preference listener bumps styleRevision, and every
 * value keyed on it is read again. Requests to open the self-check, the style settings or the
 * notifications arrive as boolean flags, which an effect turns into a change of currentScreen and
 * then clears. While stickDraftState holds a draft, the stick editor overlay sits over the
 * dashboard and back ends the edit.
 */
package com.belnefen.lightcontrol

import android.content.SharedPreferences
import android.os.Handler
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository
import com.belnefen.lightcontrol.data.party.PartyQuota
import com.belnefen.lightcontrol.data.party.PartyRepository
import com.belnefen.lightcontrol.devices.displayedDevice
import com.belnefen.lightcontrol.devices.rememberDeviceArtwork
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundAsset
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundStore
import com.belnefen.lightcontrol.ui.screens.home.homeBackgroundBitmap
import com.belnefen.lightcontrol.ui.screens.home.homeCardLayout

/**
 * The Main screen's Light tab: the home dashboard (HomeDashboardBoxLambda) over the window. It
 * holds the dashboard's states: the home style read from its settings, the shown device and its
 * connection, the account's notifications, and the light stick's placement while it is edited on
 * the home. The self-check, the home style and the notifications open as their screens.
 */
@Composable
internal fun HomeDashboard(
    currentScreen: MutableState<AppScreen>,
    selectedTab: MutableIntState,
    devices: DeviceStates,
    account: AccountStates,
    authSession: MutableState<AuthSessionSnapshot>,
    authRepository: DefaultAuthRepository,
    accountRepository: AccountRepository,
    notificationItems: MutableState<List<HomeNotificationItem>>,
    notificationStatus: MutableState<String>,
    notificationGeneration: MutableIntState,
    stickDraftState: MutableState<HomeStickPlacement?>,
    stickEditing: MutableState<Boolean>,
    themeAccentColor: Long,
    bottomBarHeight: Dp,
    deviceSwitchReturnScreen: MutableState<AppScreen>,
    connectionSelfCheckReturnScreen: MutableState<AppScreen>,
    pendingLoginReturn: MutableState<AppScreen>,
    partyRepository: PartyRepository,
    partyRoomsStatus: MutableState<String>,
    partyListGeneration: MutableIntState,
    mainHandler: Handler,
    partyQuota: MutableState<PartyQuota>,
    partyRooms: MutableState<List<PartyRoomSummary>>,
) {
    val context = LocalContext.current
    val density = LocalDensity.current.density
    // Keyed on the context, so the preferences and the archive are built once and only rebuilt if
    // the composition gets another context.
    val prefs = remember(context) { homeStylePreferences(context) }
    // Used by the notification refresh below to leave out what was deleted on this phone.
    val archive = remember(context) { HomeNotificationArchive(context) }
    // The home style's values, read again whenever its settings change.
    var styleRevision by remember { mutableIntStateOf(0) }
    // Registered once per preferences instance; the effect's result is handed prefs and the
    // listener, so leaving the composition can release this registration.
    DisposableEffect(prefs) {
        // Any key counts: every write to the style preferences bumps the revision, whatever it
        // changed. SharedPreferences holds listeners only weakly, so the reference kept by the
        // effect's result keeps this one alive.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> styleRevision++ }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        HomeStickPlacementDisposable(prefs, listener)
    }
    // Re-read from the preferences each time the revision changes; between changes the remembered
    // placement is reused.
    val placement = remember(styleRevision) { HomeStickPlacement.read(prefs) }
    // These states are created once and refreshed in place by the effect below, so the children
    // holding them see new values without being handed new objects; until that first run they show
    // these starting values.
    val homeOverlayOpacityState = remember { mutableFloatStateOf(0.34f) }
    val homeImageOpacityState = remember { mutableFloatStateOf(1f) }
    val hideHomeLightstickState = remember { mutableStateOf(false) }
    // Runs on the first composition and after every revision, reading the three style values with
    // their defaults.
    LaunchedEffect(styleRevision) {
        homeOverlayOpacityState.floatValue = prefs.getFloat("home-overlay-opacity", 0.35f)
        homeImageOpacityState.floatValue = prefs.getFloat("home-image-opacity", 1f)
        hideHomeLightstickState.value = prefs.getBoolean("hide-lightstick", false)
    }
    // The dashboard's status line; a tap on it sets it back to an empty string.
    val headerStatusState = remember { mutableStateOf("") }
    // runCatching keeps a failed read as a Result, so a broken background does not throw out of
    // composition; getOrNull later turns a failure into no background.
    val background = remember(styleRevision) { runCatching { HomeBackgroundStore(context).read() } }
    // Keyed on the Result object, which is new for each revision: a failure puts its message into
    // the status line, a success leaves the status as it is.
    LaunchedEffect(background) {
        background.exceptionOrNull()?.let { headerStatusState.value = it.message.orEmpty() }
    }
    // Set to true by the dashboard's parts (the header buttons, the style button, the guide's
    // self-check); the effect below acts on them.
    val showConnectionSelfCheckState = remember { mutableStateOf(false) }
    val showHomeStyleSheetState = remember { mutableStateOf(false) }
    val showHomeNotificationsSheetState = remember { mutableStateOf(false) }
    // Restarts whenever one of the flags changes. The first true flag in this order wins, then all
    // three are cleared so the same request can fire again; clearing restarts the effect once more
    // with all false, where no branch matches and it only writes false again. Example:
    // notifications set → currentScreen becomes HomeNotifications, flags reset, second run does
    // nothing.
    LaunchedEffect(showConnectionSelfCheckState.value, showHomeStyleSheetState.value, showHomeNotificationsSheetState.value) {
        when {
            showConnectionSelfCheckState.value -> {
                // The self-check is told to return to Main when it closes.
                connectionSelfCheckReturnScreen.value = AppScreen.Main
                currentScreen.value = AppScreen.ConnectionSelfCheck
            }
            showHomeStyleSheetState.value -> currentScreen.value = AppScreen.HomeStyleSettings
            showHomeNotificationsSheetState.value -> currentScreen.value = AppScreen.HomeNotifications
        }
        showConnectionSelfCheckState.value = false
        showHomeStyleSheetState.value = false
        showHomeNotificationsSheetState.value = false
    }
    // Keyed on the session snapshot, so signing in, out or into another account reloads the
    // notifications and then the account's devices.
    LaunchedEffect(authSession.value) {
        refreshHomeNotifications(authRepository, accountRepository, archive, notificationItems, notificationStatus, notificationGeneration)
        // The account's devices stand in for a device this phone doesn't remember.
        if (authSession.value.isLoggedIn && account.accountCloudDeviceStatusDelegate.value != "同步中") {
            refreshAccountCloudDevices(
                authRepository, authSession, account.accountCloudDeviceStatusDelegate, account.accountCloudDeviceCountDelegate,
                account.accountCloudDevicesDelegate, accountRepository, mainHandler,
            )
        }
    }
    // The light stick's placement is edited on the home: the draft (set by the home style settings)
    // moves the stage's stick until it is saved or dropped; the bottom bar hides meanwhile.
    val stickCardBoundsState = remember { mutableStateOf<Rect?>(null) }
    // Reported by the stick stage through the LocalHomeStickPreview callback; transforms of the
    // draft need it, together with the card bounds.
    var stickGeometry by remember { mutableStateOf<HomeStickGeometry?>(null) }
    // Keyed on whether a draft exists rather than on the draft, so moving the stick does not
    // relaunch this effect.
    LaunchedEffect(stickDraftState.value != null) { stickEditing.value = stickDraftState.value != null }
    // Drops the draft without saving; the placement stored in the preferences is untouched.
    val endStickEdit = {
        stickDraftState.value = null
        stickEditing.value = false
    }
    // Back is only intercepted while a draft exists; otherwise back handling is left to the rest
    // of the app.
    BackHandler(enabled = stickDraftState.value != null, onBack = endStickEdit)
    // The shown device: the connected one, else the last remembered, else the account's first.
    val records by devices.store.records.collectAsState()
    // displayedDevice picks among the remembered records, using the active device's address.
    val record = displayedDevice(records, devices.activeDeviceAddress.value)
    // Only the first of the account's devices is used, and only while signed in.
    val cloudDevice = if (authSession.value.isLoggedIn) account.accountCloudDevicesDelegate.value.firstOrNull() else null
    // Example: signed out, no remembered records and no control targets gives BeforeConnect; any
    // control target gives LoggedReview even when records exist.
    val homeState = when {
        devices.controlTargets.isNotEmpty() -> HomeState.LoggedReview
        record != null || cloudDevice != null -> HomeState.BoundDisconnected
        else -> HomeState.BeforeConnect
    }
    val deviceArtwork = rememberDeviceArtwork(record)
    val deviceAvatarImage = homeBackgroundBitmap(deviceArtwork)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val layout = homeCardLayout(maxWidth.value, maxHeight.value)
        // The background's asset variant depends on orientation: wider than high picks the
        // landscape one. A failed read gives null here.
        val backgroundAsset = background.getOrNull()?.asset(maxWidth > maxHeight)
        val homeBackgroundImage = homeBackgroundBitmap(backgroundAsset)
        // The stage sees the draft while one exists, else the saved placement, so an edit previews
        // live; the callback stores the stage's geometry for the editor.
        CompositionLocalProvider(
            LocalHomeStickPreview provides HomeStickPreview(stickDraftState.value ?: placement) { stickGeometry = it },
        ) {
            // HomeDashboardBoxLambda returns a lambda, which the trailing () invokes inside this
            // BoxWithConstraints scope. The name shown falls back from the record's name to a
            // non-blank cloud name, then to 我的应援棒.
            HomeDashboardBoxLambda(
                this,
                stickDraftState,
                notificationItems.value,
                showConnectionSelfCheckState,
                showHomeStyleSheetState,
                showHomeNotificationsSheetState,
                headerStatusState,
                layout,
                4f,
                bottomBarHeight.value + 12f,
                density,
                homeState,
                homeState == HomeState.BeforeConnect,
                homeState == HomeState.BeforeConnect,
                record?.displayName ?: cloudDevice?.name?.ifBlank { null } ?: "我的应援棒",
                deviceArtwork ?: HomeBackgroundAsset(""),
                deviceAvatarImage,
                homeBackgroundImage,
                backgroundAsset ?: HomeBackgroundAsset(""),
                themeAccentColor,
                onOpenDeviceSwitch = {
                    deviceSwitchReturnScreen.value = AppScreen.Main
                    currentScreen.value = AppScreen.DeviceSwitch
                },
                onOpenDeviceManagement = { currentScreen.value = AppScreen.DeviceManagement },
                onOpenLightControl = { currentScreen.value = AppScreen.LightControl },
                onOpenHelp = { currentScreen.value = AppScreen.HelpCenter },
                onOpenConcert = { currentScreen.value = AppScreen.ConcertSeatBinding },
                onOpenParty = {
                    openPartyListProtected(
                        authSession, selectedTab, authRepository, partyRepository, partyRoomsStatus, currentScreen,
                        partyListGeneration, mainHandler, partyQuota, partyRooms, pendingLoginReturn,
                    )
                },
                stickCardBoundsState,
                homeOverlayOpacityState,
                homeImageOpacityState,
                hideHomeLightstickState,
            )()
        }
        // Captured per composition; every change of the draft recomposes, so onDone below always
        // saves the latest one.
        val draft = stickDraftState.value
        if (draft != null) {
            // Drawn after the dashboard inside the same box, so it lies over it.
            HomeStickEditorOverlay(
                placement = draft,
                geometry = stickGeometry,
                onTransform = { zoom, pan, anchor ->
                    val geometry = stickGeometry
                    val bounds = stickCardBoundsState.value
                    val current = stickDraftState.value
                    if (geometry != null && bounds != null && current != null) {
                        // Replacing the draft recomposes the stage preview through
                        // LocalHomeStickPreview.
                        stickDraftState.value = current.transform(zoom, pan, anchor, geometry, bounds)
                    }
                },
                onCancel = endStickEdit,
                onReset = { stickDraftState.value = HomeStickPlacement() },
                onDone = {
                    headerStatusState.value = if (draft.save(prefs)) "应援棒位置已保存" else "应援棒位置未能保存"
                    endStickEdit()
                },
            )
        }
    }
}
