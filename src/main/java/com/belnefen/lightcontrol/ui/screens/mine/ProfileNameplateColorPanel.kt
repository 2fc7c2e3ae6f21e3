/*
 * Shows a panel for editing a personal nameplate colour as a hex draft and hands that draft back
 * only when the apply button is tapped. The draft starts from savedHex and is parsed into a Color
 * each recomposition. That one colour paints the swatches, the precision picker and the button.
 * The precision picker and the pop-up sheet both write into the draft through colorHex, so the
 * draft always holds six uppercase RGB digits after any edit. The draft is never applied on its
 * own; onApply must be called for the new colour to take effect.
 */
package com.belnefen.lightcontrol.ui.screens.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnefen.lightcontrol.ui.screens.settings.PrecisionThemePicker
import com.belnefen.lightcontrol.ui.screens.settings.SharedColorPickerSheet
import com.belnefen.lightcontrol.ui.screens.settings.ThemeTones

/**
 * 我 页「自定义颜色」面板：编辑个人名牌颜色草稿，点击按钮后回传。
 *
 * @param savedHex  已保存的自定义色（草稿以此初始化，变化时重置草稿）。
 * @param isCustom  当前名牌是否正用自定义色（控制按钮上的 ✓）。
 * @param onApply   用户点「使用这个颜色作为个人名牌」→ 回传草稿 hex。
 */
@Composable
fun ProfileNameplateColorPanel(
    savedHex: String,
    isCustom: Boolean,
    onApply: (String) -> Unit,
) {
    // The draft is keyed on savedHex, so a new saved value discards unapplied edits. Otherwise the
    // draft survives recomposition and configuration changes.
    var draftHex by rememberSaveable(savedHex) { mutableStateOf(savedHex) }
    var showAdvancedPicker by rememberSaveable { mutableStateOf(false) }
    // If the draft does not parse, a fixed fallback colour is used for display only. The draft
    // text itself is left unchanged.
    val parsed = ThemeTones.parse(draftHex) ?: Color(0xFF8B5CF6)
    // The border keeps the theme outline colour at 72% of its own alpha. For example, an alpha of
    // 1.0 becomes 0.72 and 0.5 becomes 0.36.
    val border = MaterialTheme.colorScheme.outlineVariant.copy(
        alpha = MaterialTheme.colorScheme.outlineVariant.alpha * 0.72f,
    )

    // The sheet stays composed while the flag is true, and both callbacks clear the flag.
    // Confirming only replaces the draft; it does not call onApply.
    if (showAdvancedPicker) {
        SharedColorPickerSheet(
            title = "自定义颜色",
            initialColor = parsed,
            onCancel = { showAdvancedPicker = false },
            onConfirm = {
                draftHex = colorHex(it)
                showAdvancedPicker = false
            },
        )
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(18.dp))
            .border(1.dp, border, RoundedCornerShape(18.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // 标题行：点击标题或色点打开颜色选择器，右侧显示草稿 hex。
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // This inner row takes the width left after the hex label. Its click area covers both
            // the title and the swatch.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clickable { showAdvancedPicker = true },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = "自定义颜色",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.72f),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .background(parsed, CircleShape)
                        .border(2.dp, Color.White.copy(alpha = 0.85f), CircleShape)
                        .semantics { contentDescription = "打开自定义颜色选择器" },
                )
            }
            // Shows the raw draft text in uppercase rather than the parsed colour. An unparsable
            // draft still appears here as typed, while the swatch shows the fallback.
            Text(
                text = draftHex.uppercase(),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.48f),
                fontSize = 12.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }

        // 精细选色：改动直接写入草稿。
        PrecisionThemePicker(color = parsed) { changed -> draftHex = colorHex(changed) }

        // Tapping passes the current draft string to onApply unchanged. The gradient runs from the
        // opaque colour to the same colour at 72% alpha.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clip(CircleShape)
                .background(Brush.horizontalGradient(listOf(parsed, parsed.copy(alpha = 0.72f))))
                .clickable { onApply(draftHex) }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(18.dp)
                    .background(parsed, CircleShape)
                    .border(1.dp, Color.White.copy(alpha = 0.85f), CircleShape),
            )
            Text(
                text = "使用这个颜色作为个人名牌",
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            // The check mark depends only on isCustom, not on whether the draft matches savedHex.
            if (isCustom) {
                Text(
                    text = "✓",
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Converts a Color to a "#RRGGBB" string with alpha dropped and uppercase, zero-padded digits. For
 * example, 0x80FF8800 masks to 0xFF8800 and gives "#FF8800". Pure blue gives "#0000FF".
 */
private fun colorHex(value: Color): String {
    val argb = value.toArgb()
    // Masking clears the alpha byte, so translucent colours become opaque in the stored hex.
    val rgb = argb and 0x00FFFFFF
    return "#%06X".format(rgb)
}
