/*
 * Renders the panel for choosing where a studio program starts within its source audio. A waveform
 * preview, a slider and a seconds text field are shown, and the slider and field both write the
 * shared originState string; source and validSource arrive from the caller alongside that string.
 * Each edit or preview calls editGate.invalidate() first. Preview seeks relative to the current
 * start and then plays, while submit passes an origin-setting transform to onChange.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.ui.components.IosSlider
import java.util.Locale

@Composable
internal fun ColumnScope.StudioCalibrationSection(
    waveform: StudioWaveform,
    tint: Color,
    source: Int?,
    p: StudioProgram,
    maximum: Int,
    editGate: StudioPanelEditGate,
    originState: MutableState<String>,
    validSource: Boolean,
    onSeek: (Int) -> Unit,
    onPlay: () -> Unit,
    hasAudio: Boolean,
    onChange: (Boolean, (StudioProgram) -> StudioProgram, () -> Unit) -> Unit,
    busy: Boolean,
) {
    Text(
        "把播放头移到歌曲开始处，跳过录屏前的等待。原文件会保留。",
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = .6f),
        fontSize = 13.sp,
    )
    if (waveform.isNotEmpty)
        Canvas(Modifier.fillMaxWidth().height(64.dp)) {
            // One vertical bar every 3 px, mirrored around the vertical center
            for (x in 0 until size.width.toInt() step 3) {
                // The column maps proportionally to a sample index, e.g. x=150 on a 300 px width
                // with 100 samples gives index 50. A missing sample counts as 0 and the amplitude
                // is clamped to 0..1.
                val sample = (waveform.getOrNull((x / size.width * waveform.size).toInt().coerceIn(0, waveform.size - 1)) ?: 0.0).toFloat().coerceIn(0f, 1f)
                // A sample of 1 spans the full canvas height and a sample of 0 collapses to the
                // center line.
                drawLine(tint, Offset(x.toFloat(), size.height / 2 * (1 - sample)), Offset(x.toFloat(), size.height / 2 * (1 + sample)), 2f)
            }
        }
    // The range is at least 0..1 so it is never empty when maximum is 0, and the slider is
    // disabled then. Drag values are milliseconds written as seconds with one decimal, e.g. 12340
    // becomes "12.3".
    IosSlider((source ?: p.sourceStartMs).coerceIn(0, maximum).toFloat(), { x -> editGate.invalidate(); originState.value = String.format(Locale.US, "%.1f", x / 1000) }, enabled = maximum > 0, valueRange = 0f..maximum.coerceAtLeast(1).toFloat())
    Text("从原音频 ${studioDisplayTime(source ?: p.sourceStartMs)} 开始", fontSize = 17.sp)
    StudioFormField(originState.value, { editGate.invalidate(); originState.value = it }, "0.0", false, "起点秒数", !validSource)
    // The seek target is relative to the current start, floored at 0. For example, with a start of
    // 2000 and a source of 5000, it seeks to 3000.
    TextButton({ editGate.invalidate(); onSeek((source!! - p.sourceStartMs).coerceAtLeast(0)); onPlay() }, enabled = validSource && hasAudio, content = { Text("试听这里") })
    TextButton({
        val value = source!!
        // The flag tells submit whether the origin actually changes. The trailing block rewinds
        // playback to 0.
        submit(onChange, p, editGate, value != p.sourceStartMs, { q -> StudioEditing.setOrigin(q, value) }) {
            onSeek(0)
        }
    }, enabled = validSource && !busy, content = { Text("提交起点") })
}
