/*
 * Draws one tappable row, meant as an item in a lazy list, with a leading glyph, a title and
 * subtitle column, and a trailing glyph. The whole row is a single click target that calls
 * onFeedback, and it holds no state of its own.
 */
package com.belnefen.lightcontrol.ui.screens.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.ink

@Composable
internal fun LazyItemScope.FeedbackContactItem(scheme: ColorScheme, onFeedback: () -> Unit) {
    // Modifier order matters: clip comes before background and clickable so the fill and the press
    // ripple stay inside the 22 dp corners, and padding comes last so the 16 dp inset lies inside
    // the clickable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(scheme.surface.copy(alpha = .70f))
            .border(1.dp, scheme.outlineVariant, RoundedCornerShape(22.dp))
            .clickable(onClick = onFeedback)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        FeedbackGlyph("edit", ink, Modifier.size(24.dp))
        // weight(1f) gives the text column all the width left after the two fixed-size glyphs,
        // which keeps the trailing glyph at the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text("意见反馈", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text("提交问题、建议或截图，客服可按你留下的方式回访。", color = ink.copy(alpha = .58f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        FeedbackGlyph("chevron", ink, Modifier.size(16.dp))
    }
}
