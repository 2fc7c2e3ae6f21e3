/*
 * Builds the body of a dialog that replaces one colour used in the current piece: header buttons,
 * an optional swatch row, a replacement picker and a note. All state sits in caller-owned
 * MutableState values: selected is the id to replace, replacement is the new colour, and picking
 * says whether the custom picker sheet is open. The swatch row writes selected, and the picker
 * writes replacement. The replace button passes both values to onReplace.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.belnefen.lightcontrol.ui.screens.settings.SharedColorPickerSheet
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Pair

@Composable
internal fun StudioProgramPaletteDialogContent(
    initialColorID: String?,
    scheme: ColorScheme,
    onDismiss: () -> Unit,
    selected: MutableState<String?>,
    onReplace: (String, StudioColor) -> Unit,
    replacement: MutableState<StudioColor>,
    colors: List<Pair<String, StudioColor>>,
    picking: MutableState<Boolean>
) {
    Column(Modifier.fillMaxWidth().fillMaxHeight(0.94f).padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            TextButton(onDismiss) { Text("取消", fontSize = 18.sp) }
            // The lambda is remembered on the state holders, not their values. It reads
            // selected.value and replacement.value at click time, so it sends the latest choice
            // without being rebuilt on every change. The trailing Unit makes it return Unit
            // whether or not let runs.
            val replaceSelected = remember(selected, onReplace, replacement) {
                {
                    selected.value?.let { id -> onReplace(id, replacement.value) }
                    Unit
                }
            }
            // Enabled only once an id is selected. When initialColorID is non-null no swatch row
            // appears, so only the caller can set selected.
            TextButton(replaceSelected, enabled = selected.value != null) { Text("替换", fontSize = 18.sp) }
        }
        Text("替换本曲颜色", fontSize = 32.sp, fontWeight = FontWeight.Bold)
        // Swatch picker is only offered when no color was preselected
        if (initialColorID == null) {
            // Scrolls sideways so any number of swatches fits on one line. An empty colors list
            // leaves the row empty.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                colors.forEach { (id, color) ->
                    val chooseColor = remember(selected, id) {
                        {
                            selected.value = id
                            Unit
                        }
                    }
                    Box(
                        Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(Color(color.rgb()))
                            .border(width = if (id == selected.value) 3.dp else 1.dp, color = if (id == selected.value) scheme.primary else scheme.outlineVariant, shape = CircleShape)
                            .clickable(onClick = chooseColor)
                    )
                }
            }
        }
        Surface(shape = RoundedCornerShape(12.dp), color = scheme.surface) {
            ColorPickerContent(picking, replacement)
        }
        Text(
            "所有引用这张色卡的片段会一起换色。精细编辑中已独立修改的颜色会保留。",
            color = scheme.onSurfaceVariant,
            fontSize = 13.sp
        )
    }
}

/**
 * The replacement colour of the palette dialog: its swatch, the colour cards to choose from, and
 * a custom colour from the picker sheet while [picking].
 */
@Composable
internal fun ColorPickerContent(picking: MutableState<Boolean>, replacement: MutableState<StudioColor>) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.size(32.dp).clip(CircleShape).background(Color(replacement.value.rgb())))
            // Keeps the low 24 bits so exactly six hex digits print. For example, 0xFF3366CC shows
            // as #3366CC.
            Text("#%06X".format(replacement.value.rgb() and 0xffffff), Modifier.weight(1f), fontSize = 15.sp)
            TextButton({ picking.value = true }) { Text("自定义颜色") }
        }
        // Choosing a card writes replacement directly, which redraws the swatch and hex text
        // above.
        StudioColorCards(replacement.value, { replacement.value = it }, wrapped = true)
    }
    // The sheet shows while picking is true. Dismissing only clears picking. Confirming first
    // stores the picked ARGB value via StudioColor.hex, then clears picking.
    if (picking.value) {
        SharedColorPickerSheet("替换颜色", Color(replacement.value.rgb()), "使用颜色", { picking.value = false }, { color ->
            replacement.value = StudioColor.hex(color.toArgb())
            picking.value = false
        })
    }
}
