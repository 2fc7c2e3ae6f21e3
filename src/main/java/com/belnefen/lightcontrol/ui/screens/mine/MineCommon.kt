/*
 * Shared Compose pieces for the mine screens: a top bar with a hand-drawn back chevron, a
 * pill-shaped button with compact and inverted variants, and a screen that shows a single card
 * with a title, detail text and one action. MineProtectedScreen stacks a top bar above a lazy list
 * whose only item is MineProtectedItem, and that card places a full-width MineCapsuleButton under
 * its text. None of these functions hold state; the onBack and onPrimary callbacks pass straight
 * through to the clickable parts.
 */
package com.belnefen.lightcontrol.ui.screens.mine

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnefen.lightcontrol.IosTopBar
import com.belnefen.lightcontrol.GlassCard
import com.belnefen.lightcontrol.ink
import com.belnefen.lightcontrol.navigationInk
import com.belnefen.lightcontrol.yaoPurple

@Composable
fun MineTopBar(title: String, onBack: () -> Unit) {
    // Read once outside the Canvas draw block so both strokes of the chevron use the same color.
    val arrow = navigationInk
    Row(
        modifier = Modifier.fillMaxWidth().height(36.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The clip comes before background and clickable, so both the fill and the touch feedback
        // stay inside the circle; the semantics label gives the drawn arrow a spoken name, since a
        // Canvas carries no text.
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.92f))
                .semantics { contentDescription = "返回" }
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            // Two lines meet at a tip 28% across and halfway down. In the 14dp square they run
            // from about (9.2dp, 2.1dp) to (3.9dp, 7dp), then back out to (9.2dp, 11.9dp), forming
            // a left-pointing chevron.
            Canvas(modifier = Modifier.size(14.dp)) {
                // The stroke is converted to pixels at the current density, so it stays 2dp thick
                // on every screen.
                val stroke = 2.dp.toPx()
                drawLine(
                    color = arrow,
                    start = Offset(size.width * 0.66f, size.height * 0.15f),
                    end = Offset(size.width * 0.28f, size.height * 0.50f),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round,
                )
                drawLine(
                    color = arrow,
                    start = Offset(size.width * 0.28f, size.height * 0.50f),
                    end = Offset(size.width * 0.66f, size.height * 0.85f),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round,
                )
            }
        }
        // With weight(1f), the title takes whatever width remains after the 30dp button; the
        // padding keeps it 10dp clear of the circle.
        Text(
            text = title,
            modifier = Modifier.weight(1f).padding(start = 10.dp),
            color = ink,
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

@Composable
fun MineCapsuleButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    compact: Boolean = false,
    inverted: Boolean = false,
    accentColor: Color = yaoPurple,
    onClick: () -> Unit = {},
) {
    // The corner radius is larger than half of either height (34dp or 42dp), so the corners reach
    // their largest size and both ends are fully round.
    val shape = RoundedCornerShape(999.dp)
    // Inverted swaps the roles: a translucent white fill with accent-colored text, instead of an
    // accent fill with white text.
    val fill = if (inverted) Color.White.copy(alpha = 0.30f) else accentColor
    val contentColor = if (inverted) accentColor else Color.White
    // Compact shrinks each measurement at once: height from 42dp to 34dp, side padding from 16dp
    // to 12dp, and font size from 13sp to 12sp.
    val horizontalPadding = if (compact) 12.dp else 16.dp
    // The disabled colors are fixed, so inverted and accentColor have no effect while enabled is
    // false.
    Button(
        onClick = onClick,
        modifier = modifier.height(if (compact) 34.dp else 42.dp),
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = fill,
            contentColor = contentColor,
            disabledContainerColor = Color(0xFFE5E7EB),
            disabledContentColor = Color(0xFF9CA3AF),
        ),
        contentPadding = PaddingValues(horizontal = horizontalPadding, vertical = 7.dp),
    ) {
        Text(
            text = text,
            fontSize = if (compact) 12.sp else 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
fun MineProtectedScreen(
    title: String,
    detail: String,
    primaryText: String,
    onPrimary: () -> Unit,
    onBack: () -> Unit,
) {
    // safeDrawingPadding keeps the content clear of the system bars and cutouts, and the extra 6dp
    // sits below that inset.
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(top = 6.dp),
    ) {
        Box(Modifier.padding(horizontal = 18.dp)) { IosTopBar(title, onBack) }
        // weight(1f) lets the list fill all the height left under the top bar; the 46dp bottom
        // padding leaves space after the card when it scrolls.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(start = 18.dp, top = 28.dp, end = 18.dp, bottom = 46.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { MineProtectedItem(title, detail, primaryText, onPrimary) }
        }
    }
}

/** The protected screen's one card: what the screen needs, and the action that gets it. */
@Composable
internal fun MineProtectedItem(title: String, detail: String, primaryText: String, onPrimary: () -> Unit) {
    GlassCard {
        Text(title, color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, lineHeight = 18.sp)
        MineCapsuleButton(primaryText, Modifier.fillMaxWidth(), onClick = onPrimary)
    }
}
