/*
 * Holds the pieces the home dashboard is drawn from: the header row, the status line, the hero
 * card with its light stick stage and connection guide, the two feature tiles, and the buttons,
 * pills and icons they share. None of them changes the screen itself: each either calls a callback
 * passed down from HomeDashboard or sets one of its show flags to true, which HomeDashboard's
 * effect turns into a screen change and then clears. The hero card writes its bounds, in root dp,
 * into stickCardBoundsState for the stick editor, and the stage reads the current placement from
 * LocalHomeStickPreview. Small when-expressions map the icon enums to Material icons.
 */
package com.belnefen.lightcontrol

import android.content.SharedPreferences
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.AutoFixHigh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundAsset
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundCanvas

/** Opens the notifications in place of the self-check and the style sheet, with no status left over. */
internal fun openHomeNotificationsSheet(
    headerStatusState: MutableState<String>,
    showConnectionSelfCheckState: MutableState<Boolean>,
    showHomeStyleSheetState: MutableState<Boolean>,
    showHomeNotificationsSheetState: MutableState<Boolean>,
) {
    // Clearing the status keeps an old message from showing again on return.
    headerStatusState.value = ""
    // Clearing the other two flags matters because HomeDashboard's effect acts on the first true
    // flag in the order self-check, style, notifications; left set, either would win over the
    // notifications.
    showConnectionSelfCheckState.value = false
    showHomeStyleSheetState.value = false
    showHomeNotificationsSheetState.value = true
}

/**
 * An exhaustive when: a new HomeHeaderIcon constant fails to compile until it is mapped here.
 */
private fun homeHeaderVector(icon: HomeHeaderIcon): ImageVector = when (icon) {
    HomeHeaderIcon.More -> Icons.Outlined.MoreHoriz
    HomeHeaderIcon.Bell -> Icons.Outlined.Notifications
    HomeHeaderIcon.Edit -> Icons.Outlined.Edit
}

/** The home's top row: the app's name, the connection self-check and the notifications with their unread count. */
@Composable
internal fun HomeChromeHeader(unreadCount: Int, onSelfCheck: () -> Unit, onNotifications: () -> Unit) {
    // The title's weight takes the remaining width, which pushes the two buttons to the right
    // edge.
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("夭光", modifier = Modifier.weight(1f), color = navigationInk, fontSize = 24.sp, fontWeight = FontWeight.Black)
        HomeHeaderButton(HomeHeaderIcon.More, "连接自检", onSelfCheck)
        Spacer(Modifier.width(10.dp))
        Box {
            // The count goes into the spoken label as well, since the badge text alone is not tied
            // to the button.
            HomeHeaderButton(HomeHeaderIcon.Bell, if (unreadCount > 0) "消息通知，$unreadCount 条未读" else "消息通知", onNotifications)
            // With no unread notification no badge is drawn at all.
            if (unreadCount > 0) {
                // The badge is capped: 7 shows as 7, 150 shows as 99+. Aligned to the box's top
                // end, it overlaps the bell's corner.
                Text(
                    if (unreadCount > 99) "99+" else unreadCount.toString(),
                    modifier = Modifier.align(Alignment.TopEnd).background(YaoPink, CircleShape).padding(horizontal = 5.dp),
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

@Composable
private fun HomeHeaderButton(icon: HomeHeaderIcon, label: String, onClick: () -> Unit) {
    // The description sits on the clickable box and the icon's is null, so a screen reader reads
    // the label once.
    Box(
        Modifier.size(40.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.78f)).clickable(onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Icon(homeHeaderVector(icon), contentDescription = null, modifier = Modifier.size(22.dp), tint = Ink)
    }
}

/** The dashboard's status line above the hero; a tap dismisses it. */
@Composable
internal fun HomeDashboardHeaderStatusItem(headerStatusState: MutableState<String>) {
    // The text is shown as it is; tapping anywhere on it sets the state to an empty string.
    Text(
        headerStatusState.value,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White.copy(alpha = 0.86f))
            .clickable { headerStatusState.value = "" }.padding(horizontal = 14.dp, vertical = 10.dp),
        color = Ink,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * The home's hero card: the home background (custom picture under its colour block, or the theme's
 * accent), the shown device with its light stick stage and the entries to the light control and
 * the device switch; while no light is connected, the connection guide. Its bounds in the root (dp)
 * are what a stick placement is kept within.
 */
@Composable
internal fun HomeDashboardHeroItem(
    density: Float,
    homeState: HomeState,
    cardHeight: Dp,
    compactRatio: Float,
    showsGuide: Boolean,
    demoOnly: Boolean,
    deviceName: String,
    deviceAvatar: HomeBackgroundAsset,
    deviceAvatarImage: ImageBitmap?,
    homeBackgroundImage: ImageBitmap?,
    backgroundAsset: HomeBackgroundAsset,
    themeAccentColor: Long,
    onOpenDeviceSwitch: () -> Unit,
    onOpenDeviceManagement: () -> Unit,
    onOpenLightControl: () -> Unit,
    showConnectionSelfCheckState: MutableState<Boolean>,
    showHomeNotificationsSheetState: MutableState<Boolean>,
    showHomeStyleSheetState: MutableState<Boolean>,
    onOpenHelp: () -> Unit,
    stickCardBoundsState: MutableState<Rect?>,
    homeOverlayOpacityState: MutableFloatState,
    homeImageOpacityState: MutableFloatState,
    hideHomeLightstickState: MutableState<Boolean>,
    stickDraftState: MutableState<HomeStickPlacement?>,
    headerStatusState: MutableState<String>,
) {
    // The Long is taken as a packed ARGB value by the Color constructor.
    val accent = Color(themeAccentColor)
    // The device name's colour follows the theme's text unless the home style saved one.
    val context = LocalContext.current
    val prefs = remember(context) { homeStylePreferences(context) }
    // Read once per preferences instance; later changes arrive through the listener below.
    var nameColorHex by remember(prefs) { mutableStateOf(prefs.getString("device-name-color", "").orEmpty()) }
    DisposableEffect(prefs) {
        // Only the name colour key updates the state; writes to other style keys are ignored here.
        // As in HomeDashboard, the effect's result holds the listener, which SharedPreferences
        // keeps only weakly.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { changed, key ->
            if (key == "device-name-color") nameColorHex = changed.getString(key, "").orEmpty()
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        HomeDeviceNameColorHexDisposable(prefs, listener)
    }
    // parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws on anything else, including
    // a blank value; any failure falls back to ink.
    val nameColor = runCatching { Color(android.graphics.Color.parseColor(nameColorHex)) }.getOrNull() ?: ink
    Column {
        // The 28 dp clip also cuts the background picture and stage to the rounded card; the
        // gradient runs from the accent at 32% to white at 90%.
        Box(
            Modifier.fillMaxWidth().height(cardHeight).clip(RoundedCornerShape(28.dp))
                .background(Brush.verticalGradient(listOf(accent.copy(alpha = 0.32f), Color.White.copy(alpha = 0.9f))))
                .onGloballyPositioned { coordinates ->
                    val bounds = coordinates.boundsInRoot()
                    // boundsInRoot is in pixels, so each edge is divided by density to get dp.
                    // Example: density 2.75 and a left edge of 110 px gives 40 dp. It is written
                    // again on every change of position.
                    stickCardBoundsState.value = Rect(bounds.left / density, bounds.top / density, bounds.right / density, bounds.bottom / density)
                },
        ) {
            // The picture and its colour block exist only when a bitmap is present; otherwise the
            // gradient alone shows.
            if (homeBackgroundImage != null) {
                // The image opacity from the style settings applies to the picture only, not to
                // the colour block over it.
                HomeBackgroundCanvas(homeBackgroundImage, backgroundAsset, Modifier.fillMaxSize().alpha(homeImageOpacityState.floatValue))
                // The colour block over the picture is the theme's background, as the crop previews show it.
                Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background.copy(alpha = homeOverlayOpacityState.floatValue)))
            }
            // The hero's content is built as a HomeLoggedHeroContentLambda and its Content() is
            // called with that object as receiver, inside these constraints.
            BoxWithConstraints(Modifier.fillMaxSize()) {
                with(
                    HomeLoggedHeroContentLambda(
                        compactRatio,
                        { showHomeStyleSheetState.value = true },
                        demoOnly,
                        homeState == HomeState.LoggedReview,
                        onOpenDeviceManagement,
                        deviceName,
                        nameColor,
                        hideHomeLightstickState.value,
                        deviceAvatar,
                        deviceAvatarImage,
                        onOpenLightControl,
                        onOpenDeviceSwitch,
                    ),
                ) { Content() }
            }
        }
        // The guide sits below the card, outside its clip and bounds, so it does not count as room
        // for the stick.
        if (showsGuide) {
            Spacer(Modifier.height(10.dp))
            // The guide's self-check likewise goes through a flag, which makes HomeDashboard set
            // Main as the self-check's return screen.
            HomeConnectionGuide(compactRatio, { showConnectionSelfCheckState.value = true }, onOpenHelp)
        }
    }
}

/**
 * Exhaustive like the header mapping: each guide step needs an icon here.
 */
private fun homeGuideVector(icon: HomeGuideIcon): ImageVector = when (icon) {
    HomeGuideIcon.Stick -> Icons.Outlined.AutoFixHigh
    HomeGuideIcon.PhoneSignal -> Icons.Outlined.Bluetooth
    HomeGuideIcon.Phone -> Icons.Outlined.PhoneAndroid
}

/** The three steps to a first connection, with the self-check and the help center. */
@Composable
private fun HomeConnectionGuide(scale: Float, onSelfCheck: () -> Unit, onOpenHelp: () -> Unit) {
    // Only the inner padding follows the scale; the 10 dp spacing between rows stays fixed.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(Color.White.copy(alpha = 0.86f)).padding(14.dp * scale),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("连接你的应援棒", color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The steps are shown left to right in this order, each taking an equal share of the
            // row.
            listOf(HomeGuideIcon.Stick to "打开应援棒", HomeGuideIcon.PhoneSignal to "打开蓝牙", HomeGuideIcon.Phone to "靠近手机").forEach { (icon, label) ->
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(homeGuideVector(icon), contentDescription = null, modifier = Modifier.size(24.dp), tint = YaoPurple)
                    Text(label, color = Muted, fontSize = 12.sp)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Equal weights give both buttons the same width whatever their labels.
            HomeSecondaryButton(label = "连接自检", onClick = onSelfCheck, modifier = Modifier.weight(1f), scale = scale)
            HomeSecondaryButton(label = "帮助中心", onClick = onOpenHelp, modifier = Modifier.weight(1f), scale = scale)
        }
    }
}

/** The two feature tiles under the hero: concert seat binding and the party rooms. */
@Composable
internal fun HomeDashboardFooterItem(compactRatio: Float, onOpenConcert: () -> Unit, onOpenParty: () -> Unit) {
    // The row height scales with the ratio: 0.8 gives 83.2 dp, 1 gives 104 dp; both tiles fill
    // that height.
    Row(Modifier.fillMaxWidth().height(104.dp * compactRatio), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        HomeFeatureTile("演唱会", "绑定座位，跟随现场灯光", YaoPurple, Modifier.weight(1f), onOpenConcert)
        HomeFeatureTile("派对", "和朋友同步灯光", YaoPink, Modifier.weight(1f), onOpenParty)
    }
}

@Composable
private fun HomeFeatureTile(title: String, subtitle: String, color: Color, modifier: Modifier, onClick: () -> Unit) {
    // The outline uses the tile's colour at 40%, matching its title.
    Column(
        modifier.fillMaxHeight().clip(RoundedCornerShape(22.dp)).background(Color.White.copy(alpha = 0.88f))
            .border(1.dp, color.copy(alpha = 0.4f), RoundedCornerShape(22.dp)).clickable(onClick = onClick).padding(14.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text(title, color = color, fontSize = 18.sp, fontWeight = FontWeight.Black)
        // Long subtitles stop at two lines with an ellipsis, since the tile height is fixed.
        Text(subtitle, color = Muted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** The small pencil beside the device name: opens the device's management. */
@Composable
internal fun HomeMiniEditIcon(onClick: () -> Unit, scale: Float) {
    // Scaled like the rest of the hero: with scale 0.9 the circle is 25.2 dp and the icon 14.4 dp.
    Box(
        Modifier.size(28.dp * scale).clip(CircleShape).background(Color.White.copy(alpha = 0.8f)).clickable(onClick = onClick)
            .semantics { contentDescription = "编辑设备" },
        contentAlignment = Alignment.Center,
    ) {
        // Reuses the header icon mapping for the pencil.
        Icon(homeHeaderVector(HomeHeaderIcon.Edit), contentDescription = null, modifier = Modifier.size(16.dp * scale), tint = Ink)
    }
}

/** The round button that opens the home style settings. */
@Composable
internal fun HomeEditCircleButton(onClick: () -> Unit, scale: Float) {
    // The spoken label 首页显示 is set on the box, as the icon has none.
    Box(
        Modifier.size(44.dp * scale).clip(CircleShape).background(YaoPurple).clickable(onClick = onClick)
            .semantics { contentDescription = "首页显示" },
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Outlined.GridView, contentDescription = null, modifier = Modifier.size(22.dp * scale), tint = Color.White)
    }
}

/** The connection state under the device name. */
@Composable
internal fun HomeSignalPill(label: String) {
    // Only the exact label 已连接 is green; every other label uses the muted colour.
    Text(
        label,
        modifier = Modifier.background(Color.White.copy(alpha = 0.82f), RoundedCornerShape(50)).padding(horizontal = 12.dp, vertical = 4.dp),
        color = if (label == "已连接") Color(0xFF15803D) else Muted,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * The light stick on the hero's stage: the device's picture where it has one, else a plain stick
 * shape; nothing when the home style hides it.
 */
@Composable
internal fun HomeLoggedHeroStageContent(hideLightstick: Boolean, avatar: HomeBackgroundAsset, avatarImage: ImageBitmap?) {
    // Returning early draws nothing, so a hidden stick takes no room on the stage either.
    if (hideLightstick) return
    // The stage is as high as the stick at its base size; the placement's scale (the home's saved
    // one, or the draft while it is edited) sizes it from there.
    val placementScale = LocalHomeStickPreview.current?.placement?.scale ?: 1f
    // The height fills the stage and the width follows 220:242, so a 242 dp high stage gives a 220
    // dp wide box. scale changes only how it is drawn, not the space it takes in layout.
    Box(
        Modifier.fillMaxHeight().aspectRatio(220f / 242f).scale(placementScale).semantics { contentDescription = "首页应援棒" },
        contentAlignment = Alignment.Center,
    ) {
        // The device's own picture wins when its bitmap loaded; otherwise a stick is drawn from
        // two shapes.
        if (avatarImage != null) {
            HomeBackgroundCanvas(avatarImage, avatar, Modifier.fillMaxSize().clip(RoundedCornerShape(24.dp)))
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The head is a circle 42% of the box's width; the handle is 18 dp wide and half
                // the remaining height.
                Box(Modifier.fillMaxWidth(0.42f).aspectRatio(1f).background(YaoPurple, CircleShape))
                Box(Modifier.width(18.dp).fillMaxHeight(0.5f).background(Ink, RoundedCornerShape(9.dp)))
            }
        }
    }
}

/**
 * Exhaustive mapping for the button icons, as for the header and guide.
 */
private fun homeButtonVector(icon: HomeButtonIcon): ImageVector = when (icon) {
    HomeButtonIcon.Grid -> Icons.Outlined.GridView
    HomeButtonIcon.Chevron -> Icons.AutoMirrored.Outlined.KeyboardArrowRight
    HomeButtonIcon.Switch -> Icons.Outlined.SwapHoriz
}

/** The hero's main action, filled with the accent. */
@Composable
internal fun HomePrimaryButton(
    label: String,
    trailingIcon: HomeButtonIcon,
    onClick: () -> Unit,
    modifier: Modifier,
    height: Dp,
    textSize: Float,
    enabled: Boolean,
) {
    // Disabled, the button turns muted and ignores taps, but keeps its size and label.
    Row(
        modifier.height(height).clip(RoundedCornerShape(50)).background(if (enabled) YaoPurple else Muted)
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text size arrives as a plain float and is used in sp; maxLines 1 keeps the label on
        // one line.
        Text(label, color = Color.White, fontSize = textSize.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Icon(homeButtonVector(trailingIcon), contentDescription = null, tint = Color.White)
    }
}

/** A secondary action: white with the accent's outline. */
@Composable
internal fun HomeSecondaryButton(label: String, onClick: () -> Unit, modifier: Modifier, scale: Float) {
    // Height and text scale together: scale 0.9 gives 43.2 dp and 14.4 sp.
    Box(
        modifier.height(48.dp * scale).clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.9f))
            .border(1.dp, YaoPurple.copy(alpha = 0.5f), RoundedCornerShape(50)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = YaoPurple, fontSize = (16 * scale).sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
