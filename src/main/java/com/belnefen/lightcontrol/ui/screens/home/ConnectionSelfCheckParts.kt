/*
 * Builds the self-check's permission rows and action buttons from small composables.
 * PermissionCheckRow puts a ConnectionGlyph beside the label and hint and passes its ok flag on as
 * the glyph's active flag, so one boolean sets both the glyph's fill and the status colour.
 * ConnectionActionButton picks its container from danger, then active, and its text colour
 * follows: white on either coloured container, ink on the surface one. The grey, green, orange and
 * red are fixed values that do not change with the theme.
 */
package com.belnefen.lightcontrol.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.ink

/** A self-check glyph: a filled circle (the theme colour when active, grey otherwise) with the permission's letter. */
@Composable
internal fun ConnectionGlyph(icon: ConnectionPermissionIcon, active: Boolean) {
    // This when has no else branch, so it must cover every ConnectionPermissionIcon entry; a new
    // entry stops compiling until it gets a letter here. Info is the only lowercase letter.
    val letter = when (icon) {
        ConnectionPermissionIcon.Bluetooth -> "B"
        ConnectionPermissionIcon.Network -> "N"
        ConnectionPermissionIcon.Mic -> "M"
        ConnectionPermissionIcon.Photo -> "P"
        ConnectionPermissionIcon.Camera -> "C"
        ConnectionPermissionIcon.Info -> "i"
    }
    // The circle is always 30 dp with the letter centred, so glyphs line up in a column of rows.
    Box(
        Modifier.size(30.dp).background(if (active) MaterialTheme.colorScheme.primary else Color(0xFF9CA3AF), CircleShape),
        contentAlignment = Alignment.Center,
    ) { Text(letter, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
}

/** One permission of the self-check: its glyph, name and hint, and its status in green when ok, orange otherwise. */
@Composable
internal fun PermissionCheckRow(icon: ConnectionPermissionIcon, label: String, detail: String, status: String, ok: Boolean) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Passing ok as active means a missing permission shows a grey glyph next to an orange
        // status.
        ConnectionGlyph(icon, ok)
        // weight(1f) gives the label and hint whatever width the glyph and status leave, so a long
        // hint wraps here and the status stays at the row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(label, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(detail, color = mutedText, fontSize = 12.sp)
        }
        Text(status, color = if (ok) Color(0xFF16A34A) else Color(0xFFEA580C), fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/** A self-check action: filled in the theme colour when active, red when danger, else a light surface button. */
@Composable
internal fun ConnectionActionButton(label: String, active: Boolean, danger: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // danger is checked first, so a button with both danger and active set is red, not the theme
    // colour.
    val container = when {
        danger -> Color(0xFFDC2626)
        active -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    // The fixed 48 dp height and maxLines = 1 keep buttons the same size; a long label is clipped
    // rather than wrapped.
    Button(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        shape = RoundedCornerShape(22.dp),
        colors = ButtonDefaults.buttonColors(containerColor = container, contentColor = if (danger || active) Color.White else ink),
    ) { Text(label, maxLines = 1, fontWeight = FontWeight.Bold) }
}
