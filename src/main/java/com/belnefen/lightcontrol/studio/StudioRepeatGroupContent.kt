package com.belnefen.lightcontrol.studio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Renders one repeat group: its source range, then one block per member with its sync state and
 * actions. All actions are disabled while busy.
 */
@Composable
private fun StudioRepeatGroupContent(
    index: Int,
    group: StudioRepeatGroup,
    busy: Boolean,
    onFocus: (String) -> Unit,
    hasAudio: Boolean,
    onAudition: (StudioRange) -> Unit,
    scheme: ColorScheme,
    onSetState: (groupId: String, sectionId: String, state: String) -> Unit
) {
    Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
        // index is zero-based, so the title starts at 1.
        Text("重复组 ${index + 1}", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            StudioRepeatSymbol(source = true, locked = false)
            // Negative times are shown as 0 rather than as a negative clock.
            Text("前段 · ${studioDisplayTime(group.source.startMs.coerceAtLeast(0))}–${studioDisplayTime(group.source.endMs.coerceAtLeast(0))}", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            StudioRepeatAction("编辑前段", primary = true, enabled = !busy) { onFocus(group.id) }
            // Source audition needs loaded audio and a non-negative start, so a negative source
            // start disables this button.
            StudioRepeatAction("试听前段", enabled = !busy && hasAudio && group.source.startMs >= 0) {
                onAudition(group.source)
            }
        }
        for (member in group.members) {
            HorizontalDivider(color = scheme.onSurface.copy(alpha = 0.12f))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    StudioRepeatSymbol(source = false, locked = member.locked)
                    Text("${studioDisplayTime(member.section.target.startMs.coerceAtLeast(0))}–${studioDisplayTime(member.section.target.endMs.coerceAtLeast(0))}", fontSize = 15.sp, fontWeight = FontWeight.Medium)
                }
                // Unknown states, "suggested" included, fall into the last message.
                Text(when (member.state) {
                    "independent" -> "已保留当前效果，后续修改不再跟随前段"
                    "following" -> "已按前段同步，无需重复编辑"
                    "sourceMissing" -> "前段暂无可用灯光，已保留此段效果；恢复前段后继续同步"
                    else -> "旧节目已保留原有灯光；建立跟随后，此段将按前段同步"
                }, color = scheme.onSurface.copy(alpha = 0.60f), fontSize = 12.sp)
                Text("来源：${studioDisplayTime(group.source.startMs.coerceAtLeast(0))}–${studioDisplayTime(group.source.endMs.coerceAtLeast(0))}", color = scheme.onSurface.copy(alpha = 0.60f), fontSize = 11.sp)
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // Unlike source audition, this does not check the start time.
                    StudioRepeatAction(
                        "试听此段", enabled = !busy && hasAudio,
                        onClick = { onAudition(member.section.target) }
                    )
                    // Pushes the state action to the row's far end.
                    Spacer(Modifier.weight(1f))
                    // The locked check wins over the state. A locked member always sends
                    // "independent", and an unlocked "suggested" one sends "following". Any other
                    // state shows only a plain label.
                    if (member.state == "suggested" || member.locked) StudioRepeatAction(
                        if (member.locked) "解锁并独立编辑" else "建立跟随",
                        enabled = !busy
                    ) { onSetState(group.id, member.section.id, if (member.locked) "independent" else "following") }
                    else Text("独立编辑", color = scheme.onSurface.copy(alpha = 0.60f), fontSize = 12.sp)
                }
            }
        }
    }
}

/** A repeat section's mark: the source section in the primary colour, a locked follower dimmed. */
@Composable
private fun StudioRepeatSymbol(source: Boolean, locked: Boolean) {
    val primary = MaterialTheme.colorScheme.primary
    StudioSymbol(
        if (source) "repeat" else "next",
        if (source) primary else primary.copy(alpha = if (locked) .45f else .8f),
        Modifier.size(16.dp),
        if (source) "前段" else if (locked) "已锁定的重复段" else "重复段",
    )
}

/** A repeat group's action: the primary one filled, the others outlined. */
@Composable
private fun StudioRepeatAction(title: String, primary: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) {
    val modifier = Modifier.heightIn(min = 36.dp)
    val padding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)
    if (primary) Button(onClick, modifier, enabled, shape = RoundedCornerShape(12.dp), contentPadding = padding) { Text(title, fontSize = 13.sp) }
    else OutlinedButton(onClick, modifier, enabled, shape = RoundedCornerShape(12.dp), contentPadding = padding) { Text(title, fontSize = 13.sp) }
}
