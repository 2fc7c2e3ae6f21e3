/*
 * Maps the app's icon keys to outlined Material icon vectors and draws them. Each public function
 * turns one key type (MineIcon, AccountActionGlyphR270, LightIconType, DeviceIconType) into an
 * ImageVector with a when, then hands it to the private LineIcon. Every glyph is therefore drawn
 * the same way, with no content description and with the caller's modifier and tint. Several keys
 * of different types share one vector, so changing a vector here changes each key that maps to it.
 */
package com.belnefen.lightcontrol

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.AddIcCall
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.AccountTree
import androidx.compose.material.icons.outlined.ArrowBackIosNew
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.AutoFixHigh
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Diamond
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Restore
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material.icons.outlined.WifiTethering
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.belnefen.lightcontrol.ui.screens.settings.AccountActionGlyphR270

/** Outlined glyph for a MineIcon key, tinted with color. */
@Composable
fun MineLineIcon(icon: MineIcon, modifier: Modifier, color: Color) {
    // The when is an expression with no else branch, so it must cover every MineIcon key. Adding a
    // key to MineIcon stops the build here until the key is given a vector, so no key can end up
    // drawing nothing.
    val vector = when (icon) {
        MineIcon.Phone -> Icons.Outlined.Phone
        MineIcon.Diamond -> Icons.Outlined.Diamond
        MineIcon.Home -> Icons.Outlined.Home
        // Compose flips AutoMirrored icons in a right-to-left layout direction; the other vectors
        // here are drawn the same way in both directions.
        MineIcon.Help -> Icons.AutoMirrored.Outlined.HelpOutline
        MineIcon.Edit -> Icons.Outlined.Edit
        MineIcon.Calendar -> Icons.Outlined.CalendarMonth
        MineIcon.DocumentStack -> Icons.Outlined.Description
        MineIcon.Copy -> Icons.Outlined.ContentCopy
        MineIcon.Lock -> Icons.Outlined.Lock
        MineIcon.Settings -> Icons.Outlined.Settings
        MineIcon.Crown -> Icons.Outlined.WorkspacePremium
        MineIcon.User -> Icons.Outlined.Person
        MineIcon.Spark -> Icons.Outlined.AutoAwesome
        MineIcon.Gift -> Icons.Outlined.CardGiftcard
        // ArrowSwitch draws the same SwapHoriz vector as LightIconType.Switch and
        // DeviceIconType.Switch.
        MineIcon.ArrowSwitch -> Icons.Outlined.SwapHoriz
        MineIcon.Bell -> Icons.Outlined.Notifications
        MineIcon.Wand -> Icons.Outlined.AutoFixHigh
        MineIcon.Close -> Icons.Outlined.Close
        MineIcon.Flag -> Icons.Outlined.Flag
        MineIcon.Shield -> Icons.Outlined.Shield
    }
    // The tint replaces the vector's own colour, unless color is Color.Unspecified, which keeps
    // the vector's colours.
    LineIcon(vector, modifier, color)
}

/** Outlined glyph for an account action (AccountActionGlyphR270), tinted with color. */
@Composable
fun AccountActionLineIcon(glyph: AccountActionGlyphR270, modifier: Modifier, color: Color) {
    // Covers all three AccountActionGlyphR270 keys with no else, so a new key there must be given
    // a vector here before the code builds.
    val vector = when (glyph) {
        AccountActionGlyphR270.PhonePlus -> Icons.Outlined.AddIcCall
        // Logout is the other auto-mirrored vector in this file, so its arrow points the other way
        // in a right-to-left layout.
        AccountActionGlyphR270.Logout -> Icons.AutoMirrored.Outlined.Logout
        AccountActionGlyphR270.Trash -> Icons.Outlined.Delete
    }
    LineIcon(vector, modifier, color)
}

/** Outlined glyph for a LightIconType key, tinted with tint. */
@Composable
fun LightLineIcon(type: LightIconType, modifier: Modifier, tint: Color) {
    // The same exhaustive mapping for the light keys; the parameter is named tint rather than
    // color but reaches LineIcon the same way.
    val vector = when (type) {
        LightIconType.Back -> Icons.Outlined.ArrowBackIosNew
        LightIconType.ChevronUp -> Icons.Outlined.ExpandLess
        LightIconType.ChevronDown -> Icons.Outlined.ExpandMore
        LightIconType.Check -> Icons.Outlined.Check
        LightIconType.Info -> Icons.Outlined.Info
        LightIconType.Search -> Icons.Outlined.Search
        // Switch, Sparkle, Wand, Gear and Shield reuse the vectors that MineIcon gives to
        // ArrowSwitch, Spark, Wand, Settings and Shield.
        LightIconType.Switch -> Icons.Outlined.SwapHoriz
        LightIconType.Sync -> Icons.Outlined.Sync
        LightIconType.Broadcast -> Icons.Outlined.WifiTethering
        LightIconType.Sun -> Icons.Outlined.WbSunny
        LightIconType.Speed -> Icons.Outlined.Speed
        LightIconType.Palette -> Icons.Outlined.Palette
        LightIconType.Sparkle -> Icons.Outlined.AutoAwesome
        LightIconType.Music -> Icons.Outlined.MusicNote
        LightIconType.Mic -> Icons.Outlined.Mic
        LightIconType.Power -> Icons.Outlined.PowerSettingsNew
        LightIconType.Star -> Icons.Outlined.StarOutline
        LightIconType.Clock -> Icons.Outlined.Schedule
        LightIconType.Structure -> Icons.Outlined.AccountTree
        LightIconType.Circle -> Icons.Outlined.Circle
        LightIconType.Shield -> Icons.Outlined.Shield
        LightIconType.Image -> Icons.Outlined.Image
        LightIconType.Wand -> Icons.Outlined.AutoFixHigh
        LightIconType.Restore -> Icons.Outlined.Restore
        LightIconType.Gear -> Icons.Outlined.Settings
        // CloseCircle uses Cancel, a cross in a circle, which is a different vector from
        // MineIcon.Close (Close, a bare cross).
        LightIconType.CloseCircle -> Icons.Outlined.Cancel
    }
    LineIcon(vector, modifier, tint)
}

/** Outlined glyph for a DeviceIconType key, tinted with tint. */
@Composable
internal fun DeviceLineIcon(type: DeviceIconType, modifier: Modifier, tint: Color) {
    // This function is internal, unlike the three mappings above, so it can be used only inside
    // this module; its when is likewise exhaustive over DeviceIconType.
    val vector = when (type) {
        DeviceIconType.Grid -> Icons.Outlined.GridView
        DeviceIconType.PackageBox -> Icons.Outlined.Inventory2
        DeviceIconType.Refresh -> Icons.Outlined.Refresh
        // Wireless and WirelessOff map to the distinct Wifi and WifiOff vectors, so the two states
        // differ in shape and not only in tint.
        DeviceIconType.Wireless -> Icons.Outlined.Wifi
        DeviceIconType.WirelessOff -> Icons.Outlined.WifiOff
        DeviceIconType.Check -> Icons.Outlined.Check
        DeviceIconType.Shield -> Icons.Outlined.Shield
        DeviceIconType.Clock -> Icons.Outlined.Schedule
        DeviceIconType.History -> Icons.Outlined.History
        // Spark, Gear, Clock and Check draw the same vectors as LightIconType's Sparkle, Gear,
        // Clock and Check, so device rows and light rows show them alike.
        DeviceIconType.Spark -> Icons.Outlined.AutoAwesome
        DeviceIconType.Gear -> Icons.Outlined.Settings
        DeviceIconType.Bluetooth -> Icons.Outlined.Bluetooth
        DeviceIconType.Switch -> Icons.Outlined.SwapHoriz
    }
    LineIcon(vector, modifier, tint)
}

/** The glyphs are decorative: the text beside them says what they mean. */
@Composable
private fun LineIcon(vector: ImageVector, modifier: Modifier, tint: Color) {
    // A null contentDescription makes accessibility services skip the glyph. A size set by the
    // caller's modifier wins over the vector's default size; the callers in MainTabs pass
    // Modifier.size of 20, 22 or 36 dp.
    Icon(vector, contentDescription = null, modifier = modifier, tint = tint)
}
