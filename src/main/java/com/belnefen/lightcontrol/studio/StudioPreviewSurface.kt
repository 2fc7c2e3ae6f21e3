package com.belnefen.lightcontrol.studio

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Tappable action button with an optional leading symbol.
@Composable
fun StudioPreviewAction(title: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit, symbol: String? = null) {
    // The background comes after heightIn, so the 8% primary tint fills at least the 40dp minimum
    // height. The caller's modifier is applied before both.
    TextButton(onClick = onClick, modifier = modifier.heightIn(min = 40.dp).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.08f), RoundedCornerShape(14.dp)), enabled = enabled, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp)) {
        // The symbol takes LocalContentColor so it follows the button's enabled or disabled text
        // color. The spacer is added only with a symbol, so a title without one is not indented.
        if (symbol != null) { StudioSymbol(kind = symbol, tint = LocalContentColor.current, modifier = Modifier.size(15.dp)); Spacer(Modifier.width(4.dp)) }
        Text(title, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
/**
 * Card container whose children are stacked 7dp apart inside 13dp padding.
 */
@Composable
private fun StudioPreviewCard(content: @Composable ColumnScope.() -> Unit) {
    // The border uses the same surface color at 0.85 alpha over a 0.72 fill, so the edge reads
    // slightly more opaque than the body.
    Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surface.copy(alpha = 0.72f), border = BorderStroke(1.dp, MaterialTheme.colorScheme.surface.copy(alpha = 0.85f))) { Column(Modifier.fillMaxWidth().padding(13.dp), verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.Start, content = content) }
}
// Formats milliseconds as mm:ss, optionally followed by tenths of a second.
fun studioDisplayTime(ms: Int, tenths: Boolean = false): String { val s = String.format("%02d:%02d", ms / 60_000, (ms / 1000) % 60); return s + if (tenths) ".${(ms / 100) % 10}" else "" }
