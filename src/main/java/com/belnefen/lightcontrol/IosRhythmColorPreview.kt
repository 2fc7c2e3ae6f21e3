/*
 * Draws a rhythm palette as a gradient strip and, optionally, three colour wheels. The strip and
 * the wheels show the config passed in. Each pick instead builds on a local working copy, marks it
 * custom, reports it through onValueChanged, and reports it again through onValueFinished when the
 * gesture ends. The working copy is reset whenever the caller passes a different config.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.ui.screens.light.LightRhythmColorConfig
import com.belnefen.lightcontrol.ui.screens.light.RhythmColorWheel

/**
 * A rhythm palette: a strip of the colours it cycles through and, with showsHandle, one colour
 * wheel each for its primary, secondary and highlight colour. Picking a colour makes the palette
 * custom; onValueChanged follows every pick, onValueFinished the end of a tap or drag.
 */
@Composable
fun IosRhythmColorPreview(
    config: LightRhythmColorConfig,
    enabled: Boolean,
    onValueChanged: (LightRhythmColorConfig) -> Unit,
    showsHandle: Boolean,
    onValueFinished: (LightRhythmColorConfig) -> Unit,
) {
    // The palette as last picked, read when a gesture ends before the caller has recomposed.
    var working by remember(config) { mutableStateOf(config) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Samples config.gradient at 13 points (0, 1/12, …, 1) and makes each sample an opaque
        // Color from its red, green and blue. The strip follows config, not working, so it changes
        // only after the caller recomposes with a new config.
        Row(
            Modifier
                .fillMaxWidth()
                .height(28.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Brush.horizontalGradient((0..12).map { config.gradient(it / 12f).let { c -> Color(c.red, c.green, c.blue) } })),
        ) {}
        // Without showsHandle only the strip is drawn, and no picks can be made.
        if (showsHandle) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The list order fixes each wheel's index: 0 writes primaryHex, 1 writes
                // secondaryHex, and any other index writes accentHex. Reordering the list makes
                // wheels write the wrong field.
                listOf("主色" to config.primaryHex, "辅色" to config.secondaryHex, "高光" to config.accentHex)
                    .forEachIndexed { index, (label, hex) ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // The wheel shows the hex from config, so its position follows the
                            // caller's state rather than the working copy.
                            RhythmColorWheel(
                                hex = hex,
                                enabled = enabled,
                                modifier = Modifier.size(72.dp),
                                onColor = { picked ->
                                    working = when (index) {
                                        // Each pick copies from working rather than config, so
                                        // several picks made before the caller recomposes build on
                                        // one another instead of being lost.
                                        0 -> working.copy(custom = true, primaryHex = picked)
                                        1 -> working.copy(custom = true, secondaryHex = picked)
                                        else -> working.copy(custom = true, accentHex = picked)
                                    }
                                    onValueChanged(working)
                                },
                                onEnd = { onValueFinished(working) },
                            )
                            // The label under each wheel names the colour that wheel edits.
                            Text(label, color = ink, fontSize = 12.sp)
                        }
                    }
            }
        }
    }
}
