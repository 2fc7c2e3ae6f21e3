/*
 * Draws the bead-count editor: one row with a tappable count label and a pair of step buttons,
 * then a hint line naming the allowed range. Tapping the label only copies the count into
 * countText and raises editingCount, leaving the keypad itself to whatever observes those states.
 * The step buttons change count directly and switch off at the range ends. Every control is
 * disabled when countEnabled is false. The label's content is drawn by CountLabel, which receives
 * hardwareQuantity, deviceBase and count.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnefen.lightcontrol.protocol.A3Layout

import kotlin.ranges.IntRange

/**
 * Number-of-beads panel. The count value itself can be tapped to open inline editing;
 * the +/− buttons step the count within [range].
 */
@Composable
private fun ColumnScope.CountSettingsContent(
    range: IntRange,
    count: MutableIntState,
    countEnabled: Boolean,
    scheme: ColorScheme,
    countText: MutableState<String>,
    editingCount: MutableState<Boolean>,
    hardwareQuantity: Boolean,
    deviceBase: MutableState<A3Layout>,
) {
                // The 12dp spacing separates the controls row from the hint text below it.
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Count value + +/− share one row; the number itself is tap-to-edit (keypad),
                    // +/− step instantly.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // countText is seeded before editingCount is set, so editing starts from
                        // the current number; count 30 opens as "30". weight(1f) lets the label
                        // fill the width left over by the step buttons.
                        TextButton(
                            onClick = {
                                countText.value = count.intValue.toString()
                                editingCount.value = true
                            },
                            enabled = countEnabled,
                            contentPadding = PaddingValues(0.dp),
                            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                        ) { CountLabel(hardwareQuantity, deviceBase, count) }
                        // A 7%-alpha onSurface background in a rounded shape groups the two step
                        // buttons into one visual block.
                        Row(
                            verticalAlignment = Alignment.Top,
                            modifier = Modifier
                                .background(scheme.onSurface.copy(alpha = .07f),
                                    RoundedCornerShape(8.dp))
                        ) {
                            // The lower bound is kept only through enabled. With range 1..100 and
                            // count 1 the button is off, so the click never takes count below
                            // range.first.
                            TextButton(
                                onClick = { count.intValue -= 1 },
                                enabled = countEnabled && count.intValue > range.first,
                                contentPadding = PaddingValues(0.dp),
                                modifier = Modifier.size(width = 44.dp, height = 32.dp),
                            ) { DecrementLabel() }
                            // range.last is inclusive. With range 1..100 the button turns off once
                            // count reaches 100.
                            TextButton(
                                onClick = { count.intValue += 1 },
                                enabled = countEnabled && count.intValue < range.last,
                                contentPadding = PaddingValues(0.dp),
                                modifier = Modifier.size(width = 44.dp, height = 32.dp),
                            ) { IncrementLabel() }
                        }
                    }
                    // The hint interpolates range.first and range.last, so it always matches the
                    // range passed in.
                    Text("点击数量可直接输入，范围 ${range.first}–${range.last} 颗。",
                        color = Ink.copy(alpha = .55f), fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold)
                }
}
