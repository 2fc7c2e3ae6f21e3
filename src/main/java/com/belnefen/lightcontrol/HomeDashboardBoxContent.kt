/*
 * Builds the home dashboard's scrolling content as an object that can be passed wherever a
 * composable content block taking a BoxWithConstraintsScope is expected. Construction captures the
 * layout numbers, display values, callbacks and shared mutable states. Invoking it lays these out
 * in a LazyColumn: an optional header status row, then the hero card, then the footer. The mutable
 * states are handed down to the child items, so changes to them recompose this list as well.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp

import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundAsset
import com.belnefen.lightcontrol.ui.screens.home.HomeCardLayout

/**
 * Field values are fixed for each instance, so new values need a new instance. The MutableState
 * fields are shared with the caller and with the hero item, not copied.
 */
internal class HomeDashboardBoxContent(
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
    private val showConnectionSelfCheckState: MutableState<Boolean>,
    private val showHomeNotificationsSheetState: MutableState<Boolean>,
    private val showHomeStyleSheetState: MutableState<Boolean>,
    private val onOpenHelp: () -> Unit,
    private val onOpenConcert: () -> Unit,
    private val onOpenParty: () -> Unit,
    private val stickDraftState: MutableState<HomeStickPlacement?>,
    private val headerStatusState: MutableState<String>,
    private val stickCardBoundsState: MutableState<Rect?>,
    private val homeOverlayOpacityState: MutableFloatState,
    private val homeImageOpacityState: MutableFloatState,
    private val hideHomeLightstickState: MutableState<Boolean>
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(boxScope: BoxWithConstraintsScope) {
        // The height is read as a dp count, so a layout height of 180 becomes a 180.dp hero card.
        val cardHeight = layout.height.dp
        // The same scale goes to both the hero and the footer items.
        val compactRatio = layout.scale
        // The raw float paddings are converted to dp, and items sit 10dp apart. Scrolling is
        // turned off while stickDraftState holds a placement, so drags during a stick draft do not
        // move the list. Setting the draft back to null turns scrolling on again at the next
        // recomposition.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                top = contentTop.dp,
                bottom = bottomReserve.dp
            ),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            userScrollEnabled = stickDraftState.value == null
        ) {
            // An empty or whitespace-only status leaves out the row entirely, so the hero card
            // becomes the first item.
            if (headerStatusState.value.isNotBlank()) item {
                HomeDashboardHeaderStatusItem(headerStatusState)
            }
            item {
                // The hero receives the same headerStatusState and stickDraftState objects that
                // decide whether the header row shows and whether the list scrolls. Any change to
                // them therefore reshapes this list.
                HomeDashboardHeroItem(
                    density,
                    homeState,
                    cardHeight,
                    compactRatio,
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
                    stickCardBoundsState,
                    homeOverlayOpacityState,
                    homeImageOpacityState,
                    hideHomeLightstickState,
                    stickDraftState,
                    headerStatusState
                )
            }
            // The footer needs only the scale and the concert and party callbacks.
            item { HomeDashboardFooterItem(compactRatio, onOpenConcert, onOpenParty) }
        }
    }
}
