/*
 * Text labels for the bead count and its minus and plus controls, all drawn in the same Ink, 18sp,
 * bold style.
 */
package com.belnefen.lightcontrol

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.protocol.A3Layout

/** The bead count; with a hardware quantity the device's own point count stands beside it. */
@Composable
internal fun CountLabel(hardwareQuantity: Boolean, deviceBase: MutableState<A3Layout>, count: MutableIntState) {
    // For example, with a count of 30 and a device of 24 points this shows "30 颗 · 设备 24 颗";
    // without a hardware quantity it shows "30 颗".
    val device = if (hardwareQuantity) " · 设备 ${deviceBase.value.points} 颗" else ""
    Text("${count.intValue} 颗$device", color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

@Composable
internal fun DecrementLabel() {
    // The glyph is the Unicode minus sign, not a hyphen, so it matches the plus sign's width.
    Text("−", color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

@Composable
internal fun IncrementLabel() {
    Text("+", color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}
