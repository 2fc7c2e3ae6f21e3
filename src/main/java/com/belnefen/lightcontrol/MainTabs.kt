/*
 * Builds the Main screen's Toolbox and Profile tabs, the ServiceRow both use, and the
 * MainTabColumn both sit in. Navigation works only by writing an AppScreen into currentScreen.
 * Where the target needs to know where to go back, the entry first writes a return holder, always
 * with AppScreen.Main from here. The Toolbox tab also starts a tutorial load into the
 * ToolboxStates holders it shares with the tutorial screens.
 */
package com.belnefen.lightcontrol

import android.os.Handler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.access.CreativeFeature
import com.belnefen.lightcontrol.access.CreativeFeatureAccess
import com.belnefen.lightcontrol.access.CreativeFeatureUnlockDialog
import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.data.content.ContentRepository

/**
 * The Main screen's Toolbox tab: its title (a long press opens the creative-feature unlock), the
 * search entry, the favourites and tools rows, and the tutorials (ToolboxBrowseScreenContent), read
 * when the tab opens without a list; a tutorial opens its detail, which returns to the tab.
 */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
internal fun ToolboxTabContent(
    toolbox: ToolboxStates,
    contentRepository: ContentRepository,
    mainHandler: Handler,
    currentScreen: MutableState<AppScreen>,
    tutorialFavoritesReturnScreen: MutableState<AppScreen>,
    creativeAccess: CreativeFeatureAccess,
    bottomPadding: Dp,
) = with(toolbox) {
    val context = LocalContext.current
    val unlockVisible = remember { mutableStateOf(false) }
    if (unlockVisible.value) CreativeFeatureUnlockDialog(creativeAccess) { unlockVisible.value = false }
    // Keyed on Unit, this effect runs once each time the tab enters composition, not on
    // recomposition. With the emptiness check, an empty list is requested again on every return,
    // but a filled one is not.
    LaunchedEffect(Unit) {
        if (toolboxTutorialListDelegate.value.isEmpty()) {
            // Passes the holders rather than their values; the tab reads
            // toolboxTutorialListDelegate and contentApiStatusDelegate again further down, on each
            // composition.
            toolboxTutorialRefresh133(
                tutorialRequestGenerationDelegate, contentApiStatusDelegate, contentRepository, mainHandler, context,
                toolboxTutorialListDelegate, selectedToolboxTutorialIdDelegate,
            )
        }
    }
    MainTabColumn(bottomPadding) {
        // combinedClickable has an empty onClick here, so a tap on the title does nothing. Only a
        // long press sets unlockVisible, which shows CreativeFeatureUnlockDialog at the top of
        // this function.
        Text(
            "百宝箱", Modifier.combinedClickable(onLongClick = { unlockVisible.value = true }) {},
            color = Ink, fontSize = 24.sp, fontWeight = FontWeight.Bold,
        )
        // It looks like a search field but holds no text input: a tap opens
        // AppScreen.ToolboxSearch. Clipping before the background, border and clickable keeps the
        // pill shape and the ripple inside the circle.
        Row(
            Modifier.fillMaxWidth().height(48.dp).clip(CircleShape)
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.7f)).border(1.dp, Stroke, CircleShape)
                .clickable { currentScreen.value = AppScreen.ToolboxSearch }.padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            LightLineIcon(LightIconType.Search, Modifier.size(20.dp), Ink.copy(alpha = .56f))
            Text("搜索教程", color = Ink.copy(alpha = .42f), fontSize = 16.sp)
        }
        // Each Triple holds an icon, a title and a target screen; the editor and player titles
        // come from CreativeFeature rather than from literals.
        val entries = listOf(
            Triple(LightIconType.Star, "灯效收藏", AppScreen.Favorites),
            Triple(LightIconType.Wand, "教程", AppScreen.ToolboxCategory),
            Triple(LightIconType.Image, "LED 灯牌", AppScreen.LightSign),
            Triple(LightIconType.Sparkle, CreativeFeature.EDITOR.title, AppScreen.LightStudio),
            Triple(LightIconType.Music, CreativeFeature.PLAYER.title, AppScreen.LightPlayer),
        )
        GlassCard {
            entries.forEach { (icon, title, screen) ->
                ServiceRow({ LightLineIcon(icon, Modifier.size(22.dp), yaoPurple) }, title) {
                    // Only Favorites records a screen to go back to (Main); the other entries open
                    // their screen without setting a return.
                    if (screen == AppScreen.Favorites) tutorialFavoritesReturnScreen.value = AppScreen.Main
                    currentScreen.value = screen
                }
            }
        }
        // A tutorial tap stores its id for the detail screen and sets the detail's return to Main
        // before switching currentScreen to ToolboxDetail.
        val content = ToolboxBrowseScreenContent(false, "", toolboxTutorialListDelegate.value, contentApiStatusDelegate.value, {}) { id ->
            selectedToolboxTutorialIdDelegate.value = id
            tutorialReturnScreenDelegate.value = AppScreen.Main
            currentScreen.value = AppScreen.ToolboxDetail
        }
        // Content is called in the scope of the returned object, so the browse content is placed
        // inside this tab's scrolling column, after the tools card.
        with(content) { Content() }
    }
}

/**
 * The Main screen's Profile tab: the account (a guest is offered the login), the VIP card
 * (MineCardContent) and the service rows (MineServiceEntry), each opening its screen.
 */
@Composable
internal fun ProfileTabContent(
    session: AuthSessionSnapshot,
    currentScreen: MutableState<AppScreen>,
    pendingLoginReturn: MutableState<AppScreen>,
    feedbackReturnScreen: MutableState<AppScreen>,
    bottomPadding: Dp,
) {
    val entries = listOf(
        MineServiceEntry(MineIcon.Calendar, "每日签到") { currentScreen.value = AppScreen.Checkin },
        MineServiceEntry(MineIcon.Phone, "我的设备") { currentScreen.value = AppScreen.MyDevices },
        MineServiceEntry(MineIcon.Help, "帮助中心") { currentScreen.value = AppScreen.HelpCenter },
        MineServiceEntry(MineIcon.Edit, "意见反馈") {
            feedbackReturnScreen.value = AppScreen.Main
            currentScreen.value = AppScreen.Feedback
        },
        MineServiceEntry(MineIcon.Wand, "主题配色") { currentScreen.value = AppScreen.ThemeColors },
        MineServiceEntry(MineIcon.Settings, "设置") { currentScreen.value = AppScreen.Settings },
    )
    MainTabColumn(bottomPadding) {
        // The account opens its profile; a guest signs in first.
        GlassCard(Modifier.clickable {
            if (session.isLoggedIn) {
                currentScreen.value = AppScreen.ProfileDetail
            } else {
                // Records Main as the screen the login flow returns to before opening Login.
                pendingLoginReturn.value = AppScreen.Main
                currentScreen.value = AppScreen.Login
            }
        }) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                MineLineIcon(MineIcon.User, Modifier.size(36.dp), yaoPurple)
                Column {
                    // A signed-in account with no display name shows the literal fallback name; a
                    // guest sees the login prompt instead.
                    Text(
                        if (session.isLoggedIn) session.displayName ?: "夭光用户" else "登录 / 注册",
                        color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    )
                    // The masked phone appears only when the account is signed in and phoneMasked
                    // is not null; if either fails, no second line is drawn.
                    session.phoneMasked?.takeIf { session.isLoggedIn }?.let { Text(it, color = Muted, fontSize = 13.sp) }
                }
            }
        }
        // The VIP card has a fixed height of 112 dp and is clipped to 24 dp corners before
        // clickable, so the ripple follows the rounded card; a tap opens VipBenefits.
        Column(
            Modifier.fillMaxWidth().height(112.dp).clip(RoundedCornerShape(24.dp))
                .clickable { currentScreen.value = AppScreen.VipBenefits },
        ) { MineCardContent() }
        GlassCard {
            entries.forEach { entry ->
                ServiceRow({ MineLineIcon(entry.icon, Modifier.size(22.dp), yaoPurple) }, entry.title, onClick = entry.onClick)
            }
        }
    }
}

/** A service row (the Profile and Toolbox tabs, Settings): its glyph, title and, when set, its state. */
@Composable
internal fun ServiceRow(icon: @Composable () -> Unit, title: String, detail: String = "", onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        icon()
        // weight(1f) gives the title all the space left after the icon, so the detail text, when
        // present, sits at the end of the row.
        Text(title, Modifier.weight(1f), color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        if (detail.isNotEmpty()) Text(detail, color = muted, fontSize = 13.sp)
    }
}

/** A tab's page: its scrolling content, clear of the bottom bar. */
@Composable
private fun MainTabColumn(bottomPadding: Dp, content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) {
    // The padding comes after verticalScroll, so it scrolls with the content. Its bottom adds
    // bottomPadding to 18 dp (64 dp gives 82 dp), so the last row can scroll clear of the bottom
    // bar.
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState())
            .padding(start = 18.dp, end = 18.dp, top = 12.dp, bottom = 18.dp + bottomPadding),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        content()
    }
}
