package com.belnefen.lightcontrol.ui.screens.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.MineIcon
import com.belnefen.lightcontrol.MineLineIcon
import com.belnefen.lightcontrol.ink
import com.belnefen.lightcontrol.muted

/** A privacy document's glyph by its title: a shield for a privacy notice, else a document. */
@Composable
internal fun PrivacyDocumentIcon(title: String, modifier: Modifier, tint: Color) {
    MineLineIcon(if ("隐私" in title) MineIcon.Shield else MineIcon.DocumentStack, modifier, tint)
}

/** One meta line of a privacy document: its glyph in the accent, the label, then the value. */
@Composable
internal fun PrivacyMetaLine(label: String, value: String, accent: Color, icon: MineIcon = MineIcon.Shield) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        MineLineIcon(icon, Modifier.size(16.dp), accent)
        Text(label, color = muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(value, color = ink.copy(alpha = 0.82f), fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
