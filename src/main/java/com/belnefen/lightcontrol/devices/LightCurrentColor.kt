/*
 * Renders a device's current control color as a small swatch plus one line of text, and the same
 * text is the row's accessibility description. reportedControlColor turns the "light" section of a
 * YDP state into a ControlColor, or returns null when that section was never read or holds no
 * valid color. LightCurrentColor keys its content by address, so each device starts with fresh
 * remembered state. With a YDP session only the device-reported color is shown; without one, the
 * color flow from state.forDevice is used.
 */
package com.belnefen.lightcontrol.devices

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.ydp.YdpSession
import com.belnefen.lightcontrol.ydp.YdpState

/**
 * Color last reported by the device, or null when it is unknown or malformed.
 */
internal fun reportedControlColor(state: YdpState?): ControlColor? {
    // Until the state is ready and the light section has a read time, no color is produced, so a
    // section that was never read cannot yield a default color.
    if (state?.ready != true || state.sectionReadAt["light"] == null) return null

    val light = state.section("light")
    // Only an explicit false counts as off, and a missing power key falls through to color
    // parsing. Off is reported as rgb 0 with brightness 0.
    if (light.opt("power") == false) {
        return ControlColor(0, "设备已回报关闭", 0)
    }

    val rgb = light.optJSONArray("color")
        ?.takeIf { it.length() == 3 }
        ?: return null
    // Entries that are not numbers become null, so the check below rejects them.
    val channels = (0..2).map { (rgb.opt(it) as? Number)?.toDouble() }
    // Each channel must be a finite whole number from 0 to 255. A value such as 12.5 or 256
    // discards the whole color instead of being clamped.
    if (
        channels.any { channel ->
            channel == null || !channel.isFinite() || channel % 1.0 != 0.0 || channel !in 0.0..255.0
        }
    ) {
        return null
    }
    // Packs the channels as 0xRRGGBB, so [255, 128, 0] gives 0xFF8000.
    val color = (channels[0]!!.toInt() shl 16) or
        (channels[1]!!.toInt() shl 8) or
        channels[2]!!.toInt()

    // Effect and rhythm modes report their main color.
    val label = if (light.optString("mode") in listOf("effect", "rhythm")) {
        "设备回报主色"
    } else {
        "设备回报颜色"
    }

    // A missing or non-numeric brightness defaults to 100, and a value of 150 is clamped to 100.
    return ControlColor(
        rgb = color,
        label = label,
        brightness = (light.opt("brightness") as? Number)?.toInt()?.coerceIn(0, 100) ?: 100,
    )
}

/**
 * Shows the current control color of one device.
 */
@Composable
fun LightCurrentColor(
    state: LightControlColorState,
    address: String?,
    selected: Boolean,
    ydpSession: YdpSession? = null,
) {
    // When the address changes, the subtree is rebuilt, which drops the previous device's
    // remembered flow and collected value.
    key(address) {
        LightCurrentColorForDevice(state, address, selected, ydpSession)
    }
}

@Composable
private fun LightCurrentColorForDevice(
    state: LightControlColorState,
    address: String?,
    selected: Boolean,
    ydpSession: YdpSession?,
) {
    val color by remember(state, address) { state.forDevice(address) }
        .collectAsState(null)
    // Unknown states must not keep showing a previous target's color.
    val reportedColor = if (ydpSession != null) {
        val connection by ydpSession.state.collectAsState()
        // The session state is used only when its address matches this address by deviceIdentity.
        // Otherwise null is passed and no color is reported.
        reportedControlColor(connection.takeIf { candidate ->
            address != null && deviceIdentity(candidate.address) == deviceIdentity(address)
        })
    } else {
        null
    }
    // Real YDP sessions use only device-returned state, not app memory.
    val displayColor = if (ydpSession != null) {
        reportedColor
    } else {
        color
    }

    // The cases are checked in this order: no address, not selected, no color, then label with hex
    // and percent. For example, 0xFF8000 at 60 gives "#FF8000 · 60%".
    val description = when {
        address == null -> "当前控制色 · 未连接设备"
        !selected -> "当前设备未选为控制目标"
        displayColor == null -> "当前控制色 · 尚无颜色记录"
        else -> "${displayColor.label} #%06X · %d%%".format(
            displayColor.rgb ?: 0,
            displayColor.brightness.coerceIn(0, 100),
        )
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = description },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            modifier = Modifier
                .size(18.dp)
                .background(
                    color = if (selected && displayColor?.rgb != null) {
                        // rgb holds only 24 bits, so full alpha is ORed in; without it the swatch
                        // would be transparent.
                        Color(displayColor.rgb!! or 0xFF000000.toInt())
                    } else {
                        // When the device is unselected or has no color, the swatch shows the
                        // neutral surfaceVariant color.
                        MaterialTheme.colorScheme.surfaceVariant
                    },
                    shape = CircleShape,
                )
                .border(
                    width = 1.dp,
                    color = MaterialTheme.colorScheme.outlineVariant,
                    shape = CircleShape,
                ),
        )
        Text(
            text = description,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            maxLines = 1,
        )
    }
}
