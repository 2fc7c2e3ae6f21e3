package com.belnefen.lightcontrol

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthSessionStore
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthTokenStore
import com.belnefen.lightcontrol.data.account.AccountRepository
import com.belnefen.lightcontrol.data.account.GrowthStore
import com.belnefen.lightcontrol.data.protocol.ProtocolSyncRepository
import com.belnefen.lightcontrol.data.support.SupportRepository
import com.belnefen.lightcontrol.network.BelnefenApiClient
import com.belnefen.lightcontrol.protocol.LightProtocolCatalog
import com.belnefen.lightcontrol.protocol.LightProtocolCatalogStore
import com.belnefen.lightcontrol.ui.screens.auth.LoginScreen
import kotlinx.coroutines.launch
import com.belnefen.lightcontrol.updates.AppUpdateHost
import com.belnefen.lightcontrol.ui.screens.sign.LightSignScreen
import com.belnefen.lightcontrol.transmitter.TransmitterScreen
import com.belnefen.lightcontrol.transmitter.TxSession
import com.belnefen.lightcontrol.ble.NativeLightBleController
import androidx.compose.runtime.collectAsState
import androidx.compose.foundation.isSystemInDarkTheme
import com.belnefen.lightcontrol.ui.screens.settings.NativeThemeSettings
import com.belnefen.lightcontrol.ui.screens.settings.ThemeTones
import com.belnefen.lightcontrol.data.content.ContentRepository

/**
 * Root composable of the app, called by MainActivity. It holds the app's state, theme and
 * repositories and shows one AppScreen at a time. A screen whose files are not built yet is a
 * plain gap in the switch below.
 */
@Composable
internal fun BelnefenApp(
    reviewScreen: String,
    incomingProgram: String?,
    onIncomingProgramConsumed: () -> Unit,
) {
    val currentScreenDelegate = rememberSaveable { mutableStateOf(AppScreen.Main) }
    // A review start (debuggable builds only, see MainActivity) opens the named screen.
    LaunchedEffect(reviewScreen) {
        AppScreen.entries.firstOrNull { it.name == reviewScreen }?.let { currentScreenDelegate.value = it }
    }
    val context = LocalContext.current
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    val selectedTabDelegate = rememberSaveable { mutableIntStateOf(0) }
    // The account: stores, one API client for the business API, and the repositories on it.
    val authSessionStore = remember { SharedPreferencesAuthSessionStore(context) }
    val authTokenStore = remember { SharedPreferencesAuthTokenStore(context) }
    val authSessionDelegate = remember { mutableStateOf(authSessionStore.snapshot()) }
    // A request that finds the session invalid has cleared the token under the token store's lock,
    // which a login also holds while it saves; the rest of the local session goes with it there,
    // and the screen follows on the main thread.
    val apiClient = remember {
        BelnefenApiClient(authTokenStore) {
            authSessionStore.clear()
            mainHandler.post { authSessionDelegate.value = authSessionStore.snapshot() }
        }
    }
    val authRepository = remember { DefaultAuthRepository(apiClient, authTokenStore, authSessionStore) }
    val party = remember { PartyRoot(context, apiClient, authRepository, mainHandler) }
    // The room's channel and light loop end with the app's screen.
    DisposableEffect(party) { onDispose(party.realtime::end) }
    val accountRepository = remember { AccountRepository(apiClient) }
    val supportRepository = remember { SupportRepository(apiClient) }
    val growthStore = remember { GrowthStore(context) }
    val protocolSyncRepository = remember { ProtocolSyncRepository(apiClient) }
    val protocolCatalogStore = remember { LightProtocolCatalogStore(context) }
    val cachedProtocolCatalogDelegate = remember { mutableStateOf(protocolCatalogStore.load() ?: LightProtocolCatalog.Empty) }
    val account = rememberAccountStates()
    val toolbox = rememberToolboxStates()
    val contentRepository = remember { ContentRepository(apiClient) }
    val accountScope = rememberCoroutineScope()
    // A screen's refresh action reads its account state again.
    val accountRefreshDelegate = remember { mutableIntStateOf(0) }
    LaunchedEffect(currentScreenDelegate.value, selectedTabDelegate.intValue, authSessionDelegate.value, accountRefreshDelegate.intValue) {
        accountScreenRefresh(
            account, currentScreenDelegate, selectedTabDelegate, authSessionDelegate, context, authRepository,
            accountRepository, supportRepository, growthStore, mainHandler,
        )
    }
    // The full protocol catalog comes with an account: it is synced on each sign-in.
    LaunchedEffect(authSessionDelegate.value.isLoggedIn) {
        if (authSessionDelegate.value.isLoggedIn) {
            syncProtocolCatalog(protocolSyncRepository, protocolCatalogStore, cachedProtocolCatalogDelegate, account.protocolManifestStatusDelegate)
        }
    }
    // The app's BLE scan and connections; its scan also finds transmitters. The bundled profile
    // table holds no values in this source, so it starts from the cached catalog's profiles.
    val bleController = remember {
        NativeLightBleController(context, cachedProtocolCatalogDelegate.value.protocols.mapNotNull { it.profile })
    }
    val bleScanStopped = bleController.getScanStopped().collectAsState()
    // The transmitter's session, and the screen that opened the transmitter, to return to.
    val transmitterReturnScreen = remember { mutableStateOf<AppScreen?>(null) }
    val transmitterSession = remember { TxSession(bleController.getTransmitter()) }
    // The theme's colours (ThemeColors saves them) and its appearance: 0 follows the system, 1 light, 2 dark.
    val themeTonesDelegate = remember { mutableStateOf(ThemeTones.load(context)) }
    val appearanceDelegate = rememberSaveable { mutableIntStateOf(0) }
    val runtimeTheme = BelnefenRuntimeTheme(
        appearanceIndex = appearanceDelegate.intValue,
        dark = appearanceDelegate.intValue == 2 || (appearanceDelegate.intValue == 0 && isSystemInDarkTheme()),
        surface = Color.White,
        backgroundGradient = listOf(Color(0xFFF7F2FF), Color(0xFFEDE6FA)),
    )
    MaterialTheme(colorScheme = themeTonesDelegate.value.scheme(runtimeTheme.dark)) {
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(runtimeTheme.backgroundGradient))) {
            when (currentScreenDelegate.value) {
                AppScreen.Login -> LoginScreen(
                    onBack = { currentScreenDelegate.value = account.pendingLoginReturnDelegate.value },
                    onContinueAsGuest = {
                        authRepository.continueAsGuest()
                        authSessionDelegate.value = authSessionStore.snapshot()
                        currentScreenDelegate.value = AppScreen.Main
                    },
                    loginStatus = account.loginActionStatusDelegate.value,
                    onSendCode = { phone ->
                        accountScope.launch { sendLoginCode(authRepository, context, phone, account.loginActionStatusDelegate) }
                    },
                    onLogin = { mode, phone, code, newPassword ->
                        accountScope.launch {
                            submitLogin(
                                authRepository, context, mode, phone, code, newPassword, account.loginActionStatusDelegate,
                                authSessionDelegate, account.pendingLoginReturnDelegate, currentScreenDelegate,
                            )
                        }
                    },
                )
                AppScreen.PartyRoomList, AppScreen.PartyCreateRoom, AppScreen.PartyPassword, AppScreen.PartyRoomInfo ->
                    PartyRootContent(party, currentScreenDelegate, authSessionDelegate, account.pendingLoginReturnDelegate)
                AppScreen.LightSign -> LightSignScreen(onBack = { currentScreenDelegate.value = AppScreen.Main })
                AppScreen.Transmitter -> TransmitterScreen(
                    transmitterSession,
                    bleScanStopped.value,
                    { bleController.startScan() },
                    { bleController.stopScan() },
                    {
                        currentScreenDelegate.value = transmitterReturnScreen.value ?: AppScreen.LightPlayer
                        transmitterReturnScreen.value = null
                    },
                ) {
                    val target = transmitterReturnScreen.value
                    transmitterReturnScreen.value = null
                    currentScreenDelegate.value = target ?: AppScreen.Main
                }
                AppScreen.ThemeColors -> NativeThemeSettings(
                    themeTonesDelegate.value,
                    appearanceDelegate.intValue,
                    { themeTonesDelegate.value = it },
                    { appearanceDelegate.intValue = it },
                    { currentScreenDelegate.value = AppScreen.Main },
                )
                AppScreen.Checkin, AppScreen.VipBenefits -> GrowthRouteContent(
                    currentScreenDelegate.value, account, growthStore, authRepository, accountRepository,
                    authSessionDelegate, currentScreenDelegate,
                ) { accountRefreshDelegate.intValue++ }
                AppScreen.ToolboxCategory, AppScreen.ToolboxSearch, AppScreen.ToolboxDetail ->
                    ToolboxRouteContent(toolbox, contentRepository, mainHandler, currentScreenDelegate)
                AppScreen.HelpCenter, AppScreen.Feedback -> FeedbackRouteContent(
                    currentScreenDelegate.value, authSessionDelegate, authRepository, supportRepository, mainHandler, currentScreenDelegate,
                )
                else -> Unit
            }
            // The update dialog of the check on start (MainActivity) and of a manual check.
            AppUpdateHost()
        }
    }
}
