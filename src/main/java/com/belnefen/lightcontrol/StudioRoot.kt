package com.belnefen.lightcontrol

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthTokenStore
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.belnefen.lightcontrol.access.CreativeFeature
import com.belnefen.lightcontrol.access.CreativeFeatureAccess
import com.belnefen.lightcontrol.access.CreativeFeatureGate
import com.belnefen.lightcontrol.network.BelnefenApiClient
import com.belnefen.lightcontrol.studio.StudioScreen
import com.belnefen.lightcontrol.transmitter.TxSession

/**
 * Light Studio and Light Player as BelnefenApp shows them until the root's StudioScreenContent
 * chain (StudioGateBody, MainActivityStudioContent) compiles: the creative-feature gate, asking
 * for the editor or the player feature as the mode does, in front of StudioScreen. The app's
 * control targets and phone output are not joined here yet, so no light counts as a control
 * target and the studio sends no frames.
 */
@Composable
internal fun StudioRootContent(
    studioRoute: AppScreen,
    creativeAccess: CreativeFeatureAccess,
    currentScreen: MutableState<AppScreen>,
    reviewScreen: String,
    incomingProgram: String?,
    onIncomingProgramConsumed: () -> Unit,
    transmitterSession: TxSession,
    navigateBack: () -> Unit,
) {
    val context = LocalContext.current
    val studioApi = remember { BelnefenApiClient(SharedPreferencesAuthTokenStore(context)) }
    // The route sets the mode when the studio opens; the studio may switch it afterwards.
    var studioEditor by rememberSaveable(studioRoute) { mutableStateOf(studioRoute == AppScreen.LightStudio) }
    val requiredFeature = if (studioEditor) CreativeFeature.EDITOR else CreativeFeature.PLAYER
    // Refused or left, the studio goes the app's back path.
    CreativeFeatureGate(access = creativeAccess, feature = requiredFeature, onBack = navigateBack) {
        StudioScreen(
            playerMode = studioRoute == AppScreen.LightPlayer,
            fineMode = reviewScreen == "light_studio_fine",
            studioMode = reviewScreen.removePrefix("light_studio_"),
            studioApi = studioApi,
            hasControlTarget = false,
            controlTargetSummary = "暂无控制目标",
            incomingProgram = incomingProgram?.let(Uri::parse),
            onIncomingHandled = onIncomingProgramConsumed,
            studioImage = null,
            prepareOutput = { false },
            editor = studioEditor,
            onEditorChange = { studioEditor = it },
            onOpenDeviceSync = { currentScreen.value = AppScreen.DeviceLightSync },
            onFrame = { false },
            onCancelPending = transmitterSession::cancelPending,
            onTurnOff = {},
            onBack = navigateBack,
        )
    }
}
