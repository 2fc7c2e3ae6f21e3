/*
 * Lays out the home dashboard as an object that is invoked from inside a BoxWithConstraints scope.
 * It builds a column with a chrome header on top and a box that fills the remaining height. Almost
 * every constructor value is passed on to HomeDashboardBoxContent, whose result is invoked with
 * that inner box's scope. The MutableState and MutableFloatState holders are shared by reference
 * with the caller, so writes from the header callbacks or the content show up in the caller's
 * state. invoke is @Composable, so it can only be called during composition.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundAsset
import com.belnefen.lightcontrol.ui.screens.home.HomeCardLayout

internal class HomeDashboardBoxLambda(
    private val boxScope: BoxWithConstraintsScope,
    private val stickDraftState: MutableState<HomeStickPlacement?>,
    private val notifications: List<HomeNotificationItem>,
    private val showConnectionSelfCheckState: MutableState<Boolean>,
    private val showHomeStyleSheetState: MutableState<Boolean>,
    private val showHomeNotificationsSheetState: MutableState<Boolean>,
    private val headerStatusState: MutableState<String>,
    private val layout: HomeCardLayout,
    private val contentTop: Float,
    private val bottomReserve: Float,
    private val density: Float,
    private val homeState: HomeState,
    private val showsGuide: Boolean,
    private val demoOnly: Boolean,
    private val deviceName: String,
    private val deviceAvatar: HomeBackgroundAsset,
    private val deviceAvatarImage: ImageBitmap?,
    private val homeBackgroundImage: ImageBitmap?,
    private val backgroundAsset: HomeBackgroundAsset,
    private val themeAccentColor: Long,
    private val onOpenDeviceSwitch: () -> Unit,
    private val onOpenDeviceManagement: () -> Unit,
    private val onOpenLightControl: () -> Unit,
    private val onOpenHelp: () -> Unit,
    private val onOpenConcert: () -> Unit,
    private val onOpenParty: () -> Unit,
    private val stickCardBoundsState: MutableState<Rect?>,
    private val homeOverlayOpacityState: MutableFloatState,
    private val homeImageOpacityState: MutableFloatState,
    private val hideHomeLightstickState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The receiver is needed because align is only available inside a box scope.
        with(boxScope) {
            // While a stick placement draft exists, the dashboard is hidden from accessibility services.
            val clearAndSetSemantics = if (stickDraftState.value != null) Modifier.clearAndSetSemantics { } else Modifier
            // The semantics modifier comes first so that clearing covers the whole column,
            // including the header.
            val modifier2: Modifier = Modifier.then(clearAndSetSemantics)
                .align(Alignment.TopCenter)
                .fillMaxSize()
                .safeDrawingPadding()
            // This is applied after safeDrawingPadding, so the 17.dp sits inside the system insets
            // rather than overlapping them.
            val cardHorizontalPadding = 17.dp

            Column(modifier = modifier2.padding(horizontal = cardHorizontalPadding)) {
                // This is recomputed on every recomposition; an empty list gives 0.
                val unreadCount = notifications.count { it.unread }
                HomeChromeHeader(
                    unreadCount,
                    {
                        // The status text is reset before the self-check flag is raised, so the
                        // check does not open beside a stale message.
                        headerStatusState.value = ""
                        showConnectionSelfCheckState.value = true
                    },
                    {
                        // The status and all three sheet flags are handed over so the helper can
                        // change them together.
                        openHomeNotificationsSheet(
                            headerStatusState,
                            showConnectionSelfCheckState,
                            showHomeStyleSheetState,
                            showHomeNotificationsSheetState
                        )
                    }
                )
                // weight(1f) gives this box all the height the header leaves, and
                // BoxWithConstraints exposes that space to the content.
                BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1.0f)) {
                    // A new content object is built on each recomposition and invoked with the
                    // inner scope (this), not the outer boxScope.
                    HomeDashboardBoxContent(
                        layout,
                        contentTop,
                        bottomReserve,
                        density,
                        homeState,
                        showsGuide,
                        demoOnly,
                        deviceName,
                        deviceAvatar,
                        deviceAvatarImage,
                        homeBackgroundImage,
                        backgroundAsset,
                        themeAccentColor,
                        onOpenDeviceSwitch,
                        onOpenDeviceManagement,
                        onOpenLightControl,
                        showConnectionSelfCheckState,
                        showHomeNotificationsSheetState,
                        showHomeStyleSheetState,
                        onOpenHelp,
                        onOpenConcert,
                        onOpenParty,
                        stickDraftState,
                        headerStatusState,
                        stickCardBoundsState,
                        homeOverlayOpacityState,
                        homeImageOpacityState,
                        hideHomeLightstickState
                    )(this)
                }
            }
        }
    }
}
