/*
 * Builds the home display settings page, which loads the background pair from HomeBackgroundStore
 * and the display values from the belnefen_home_style preferences into Compose state, and writes
 * each change back as soon as it is made. While a background is being edited, HomeBackgroundEditor
 * replaces the page and hands the saved pair back. The name-colour sheet writes only to the
 * preferences, and a preference listener carries the new value to the row. The header, badge,
 * tappable row and slider row below are the shared pieces for these panels; a row keeps no state
 * of its own, so its caller stores and persists every value.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.ui.components.IosSlider
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundEditor
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundPair
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundStore
import com.belnefen.lightcontrol.ui.screens.settings.SharedColorPickerSheet
import com.belnefen.lightcontrol.ui.screens.settings.ThemeTones
import kotlin.math.roundToInt

/** The home's display settings: the stick placement, name colour, opacities and stick visibility. */
internal fun homeStylePreferences(context: Context): SharedPreferences =
    context.getSharedPreferences("belnefen_home_style", Context.MODE_PRIVATE)

/**
 * The HomeStyleSettings screen: the home display rows on a page. The background editor takes the
 * page while a background is cropped (portrait, then landscape) or moved (the shown orientation).
 */
@Composable
internal fun HomeStyleSettingsScreen(onBack: () -> Unit, onEditStick: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember(context) { homeStylePreferences(context) }
    val store = remember(context) { HomeBackgroundStore(context) }
    // The store is read once while the screen stays in composition. A failed read does not throw:
    // the page starts from an empty HomeBackgroundPair, and the status shows the exception's
    // message, or nothing if it has none.
    val read = remember { runCatching { store.read() } }
    var pair by remember { mutableStateOf(read.getOrDefault(HomeBackgroundPair())) }
    var status by remember { mutableStateOf(read.exceptionOrNull()?.message.orEmpty()) }
    var editing by remember { mutableStateOf(false) }
    // null means a new photo is being chosen and cropped; true or false is the orientation being
    // moved, with true for landscape.
    var moving by remember { mutableStateOf<Boolean?>(null) }
    var overlayOpacity by remember { mutableFloatStateOf(prefs.getFloat("home-overlay-opacity", 0.35f)) }
    var imageOpacity by remember { mutableFloatStateOf(prefs.getFloat("home-image-opacity", 1f)) }
    var hideLightstick by remember { mutableStateOf(prefs.getBoolean("hide-lightstick", false)) }
    var nameColorHex by remember { mutableStateOf(prefs.getString("device-name-color", "").orEmpty()) }
    // A state object rather than a delegated var, because HomeStyleSheetContent receives it and
    // can open the picker sheet itself.
    val showNameColor = remember { mutableStateOf(false) }
    // The sheet's colour reset writes the preferences itself; the row follows them.
    DisposableEffect(prefs) {
        // Every preference change, whatever its key, rereads the name colour, so the picker's
        // confirm and any reset of that key both update the row. SharedPreferences keeps no strong
        // reference to its listeners, and here onDispose's closure is what keeps this one
        // referenced.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            nameColorHex = prefs.getString("device-name-color", "").orEmpty()
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Runs when the screen leaves composition or prefs changes, so a listener never outlives
        // the screen it updates.
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Read again on every recomposition, so Move always edits the orientation that is currently
    // shown.
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // While editing, back closes the editor and returns to the page; it does not reach onBack.
    if (editing) {
        BackHandler { editing = false }
        HomeBackgroundEditor(
            store,
            moving,
            onCancel = { editing = false },
            onSaved = {
                pair = it
                status = "背景已保存"
                editing = false
            },
        )
        // Skips the page and the colour sheet, so the sheet cannot sit over the editor.
        // showNameColor keeps its value until editing ends.
        return
    }
    // A picture for either orientation counts as a custom background.
    val hasCustomBackground = pair.portrait != null || pair.landscape != null
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // HomeStyleSheetContent returns a ColumnScope content, called here with this, so its rows
        // sit in this column with 10dp spacing. Restore default clears the local pair only after
        // the empty pair has been saved. Each opacity callback updates the state and then persists
        // the value with apply(). The toggle writes hideLightstick after flipping it, so the new
        // value is the one stored.
        HomeStyleSheetContent(
            onDismiss = onBack,
            hasCustomBackground = hasCustomBackground,
            onRestoreDefault = {
                runCatching { store.save(HomeBackgroundPair()) }
                    .onSuccess { pair = HomeBackgroundPair(); status = "已还原默认背景" }
                    .onFailure { status = it.message ?: "保存失败" }
            },
            onChoosePhoto = { moving = null; editing = true },
            onMovePhoto = { moving = landscape; editing = true },
            overlayOpacity = overlayOpacity,
            onOverlayOpacity = {
                overlayOpacity = it
                prefs.edit().putFloat("home-overlay-opacity", it).apply()
            },
            nameColorHex = nameColorHex,
            prefs = prefs,
            imageOpacity = imageOpacity,
            onImageOpacity = {
                imageOpacity = it
                prefs.edit().putFloat("home-image-opacity", it).apply()
            },
            onEditStick = onEditStick,
            hideLightstick = hideLightstick,
            onToggleLightstick = {
                hideLightstick = !hideLightstick
                prefs.edit().putBoolean("hide-lightstick", hideLightstick).apply()
            },
            showNameColor = showNameColor,
        )(this)
        // Shows the latest message from the load, a background save or a restore.
        if (status.isNotEmpty()) Text(status, color = muted, fontSize = 13.sp)
    }
    // The sheet starts from the stored hex, or from ink when it does not parse. Confirm masks off
    // alpha before formatting: 0xFF8B5CF6 and 0xFFFFFF gives 0x8B5CF6, stored as "#8B5CF6".
    // nameColorHex is not set here; the listener picks the new value up.
    if (showNameColor.value) {
        SharedColorPickerSheet(
            title = "设备名称颜色",
            initialColor = ThemeTones.parse(nameColorHex) ?: ink,
            onCancel = { showNameColor.value = false },
            onConfirm = { color ->
                prefs.edit().putString("device-name-color", String.format("#%06X", color.toArgb() and 0xFFFFFF)).apply()
                showNameColor.value = false
            },
        )
    }
}

/** A sheet's title and subtitle with a close action. */
@Composable
internal fun HomeSheetHeader(title: String, subtitle: String, onDismiss: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weight lets the title column take only the width left over, so a long title cannot
        // push the close button out of the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, color = ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            Text(subtitle, color = muted, fontSize = 13.sp)
        }
        TextButton(onClick = onDismiss) { Text("完成") }
    }
}

/** The round badge with a short text that leads a panel row. */
@Composable
private fun HomePanelIcon(iconText: String) {
    // A 40dp circle in the theme primary at 14% alpha, with primary-coloured text centred on it.
    Box(
        Modifier.size(40.dp).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.14f), CircleShape),
        contentAlignment = Alignment.Center,
    ) { Text(iconText, color = MaterialTheme.colorScheme.primary, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
}

/** One tappable settings row; a disabled row is dimmed and ignores taps. */
@Composable
internal fun HomePanelRow(iconText: String, title: String, subtitle: String, enabled: Boolean = true, onClick: () -> Unit) {
    // The whole card is the tap target. When disabled, it is drawn at 45% alpha and clickable
    // ignores taps.
    GlassCard(Modifier.alpha(if (enabled) 1f else 0.45f).clickable(enabled = enabled, onClick = onClick)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            HomePanelIcon(iconText)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(subtitle, color = muted, fontSize = 12.sp)
            }
        }
    }
}

/** A settings row with a 0–100% slider. */
@Composable
internal fun HomeOpacitySliderRow(
    iconText: String,
    title: String,
    subtitle: String,
    value: Float,
    enabled: Boolean,
    onValueChange: (Float) -> Unit,
) {
    // The card is dimmed but has no click handler; enabled is passed on to the slider.
    GlassCard(Modifier.alpha(if (enabled) 1f else 0.45f)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            HomePanelIcon(iconText)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(subtitle, color = muted, fontSize = 12.sp)
            }
            // value is read as a fraction: 0.35 shows as 35%.
            Text("${(value * 100).roundToInt()}%", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        }
        IosSlider(value, onValueChange, Modifier.fillMaxWidth(), enabled)
    }
}
