/*
 * Renders a card for broadcast control: a header, a status line and a row of three equal-width
 * buttons. The caller owns all state; the panel only reads status and enabled and reports taps
 * through onCheck and onStartColor. The status string passes through friendlyBroadcastStatus
 * before it is shown. Every button is drawn by R68LightBroadcastButton, which dims the button,
 * extends its accessibility label and blocks clicks when disabled. The self-check button ignores
 * enabled, so a check can run while starting is not allowed.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.protocol.LightRgbColor

@Composable
fun R68LightBroadcastPanel(
    status: String,
    enabled: Boolean,
    themeAccentColor: Color = yaoPurple,
    onCheck: () -> Unit,
    onStartColor: (LightRgbColor) -> Unit
) {
    // clip comes before background and border so both follow the 20dp rounded outline; padding
    // comes last so it insets the content rather than the frame.
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.86f))
            .border(1.dp, Color.White.copy(alpha = 0.9f), RoundedCornerShape(20.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
            Box(
                modifier = Modifier.clip(CircleShape)
                    .background(themeAccentColor.copy(alpha = 0.13f))
                    .padding(horizontal = 9.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("广播", color = themeAccentColor, fontSize = 12.sp, fontWeight = FontWeight.Black)
            }
            // weight(1f) lets the title block take whatever width the badge leaves.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                Text("广播控制", color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text("检查本机广播能力并同步灯效", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Text(
            friendlyBroadcastStatus(status),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 15.sp
        )
        // Each button gets weight(1f), so the three split the row width equally.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // enabled is fixed to true here, so the check stays tappable even when the two start
            // buttons are disabled.
            R68LightBroadcastButton(
                text = "自检",
                modifier = Modifier.weight(1f),
                enabled = true,
                themeAccentColor = themeAccentColor,
                contentDescription = "执行 BLE 广播自检",
                tag = "broadcast-self-check-button",
                onClick = onCheck
            )
            // The RGB components are built on each tap and passed to onStartColor; the panel keeps
            // no colour state.
            R68LightBroadcastButton(
                text = "星萝紫",
                modifier = Modifier.weight(1f),
                enabled = enabled,
                themeAccentColor = themeAccentColor,
                contentDescription = "以星萝紫启动 BLE 广播",
                tag = "broadcast-start-purple-button",
                onClick = { onStartColor(LightRgbColor(0x8B, 0x5C, 0xF6)) }
            )
            R68LightBroadcastButton(
                text = "应援粉",
                modifier = Modifier.weight(1f),
                enabled = enabled,
                themeAccentColor = themeAccentColor,
                contentDescription = "以应援粉启动 BLE 广播",
                tag = "broadcast-start-pink-button",
                onClick = { onStartColor(LightRgbColor(0xFF, 0x5F, 0xA2)) }
            )
        }
    }
}

/**
 * The order of checks matters. A blank status, or one exactly equal to the unchecked marker, maps
 * to the waiting text. Any status containing the in-progress marker maps to the checking text.
 * Everything else is shown unchanged. For example, an empty string yields the waiting text rather
 * than an empty line.
 */
private fun friendlyBroadcastStatus(status: String): String {
    return when {
        status.isBlank() || status == "未检查" -> "等待广播自检"
        status.contains("检查中") -> "正在检查本机能力"
        else -> status
    }
}

/**
 * The caller's modifier starts the chain, so a Row weight passed in still applies.
 */
@Composable
private fun R68LightBroadcastButton(
    text: String,
    modifier: Modifier,
    enabled: Boolean,
    themeAccentColor: Color,
    contentDescription: String = text,
    tag: String? = null,
    onClick: () -> Unit
) {
    // The 999dp radius exceeds half of the 34dp height, so the ends become full semicircles; clip
    // precedes background so the gradient is cut to that pill shape.
    val base = modifier
        .height(34.dp)
        .clip(RoundedCornerShape(999.dp))
        .background(
            Brush.horizontalGradient(
                colors = if (enabled) {
                    listOf(themeAccentColor, themeAccentColor.copy(alpha = 0.78f))
                } else {
                    // A disabled button keeps the accent hue at lower alpha instead of switching
                    // to grey.
                    listOf(themeAccentColor.copy(alpha = 0.36f), themeAccentColor.copy(alpha = 0.24f))
                }
            )
        )
        .then(if (tag != null) Modifier.testTag(tag) else Modifier)
        .semantics(mergeDescendants = false) {
            // When the button is disabled, a suffix is appended to the spoken description, so
            // screen readers convey the state along with the label.
            this.contentDescription = if (enabled) contentDescription else "$contentDescription 不可用"
        }
    // clickable sits after clip, so the ripple stays inside the pill; enabled = false ignores taps
    // and exposes the node as disabled to accessibility services.
    Box(
        modifier = base.clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Text alpha drops to 0.66 when disabled, matching the dimmed gradient behind it.
        Text(
            text,
            color = Color.White.copy(alpha = if (enabled) 1f else 0.66f),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
