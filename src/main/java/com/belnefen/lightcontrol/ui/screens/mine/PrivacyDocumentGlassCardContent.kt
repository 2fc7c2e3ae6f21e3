/*
 * Draws a privacy document's header card inside an existing column: a gradient circle with the
 * document's icon beside its title and summary, then two meta lines for update time and scope. The
 * class only holds the document and an accent color. Drawing happens in an invoke operator
 * declared as an extension on ColumnScope, so it can only be called where a ColumnScope receiver
 * is in hand. The 14dp spacing separates the header row from each meta line.
 */
package com.belnefen.lightcontrol.ui.screens.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.MineIcon
import com.belnefen.lightcontrol.ink

/**
 * Both values are read-only, so every recomposition draws from the same document and accent.
 */
private class PrivacyDocumentGlassCardContent(
    private val document: PrivacyDocument,
    private val themeAccentColor: Color
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The circle blends from the accent to the theme's tertiary color at 0.82 alpha;
                // the 36dp icon centered in the 54dp circle leaves a 9dp ring, since (54 - 36) / 2
                // = 9.
                Box(
                    modifier = Modifier
                        .size(54.dp)
                        .background(
                            Brush.linearGradient(listOf(themeAccentColor, MaterialTheme.colorScheme.tertiary.copy(alpha = 0.82f))),
                            CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The title is what gets passed to pick the icon.
                    PrivacyDocumentIcon(document.title, Modifier.size(36.dp), Color.White)
                }
                // weight(1f) gives the text column the row width left after the 54dp circle and
                // the 12dp gap, so long text wraps instead of pushing the circle aside.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Title and summary share the ink color at 0.82 and 0.62 alpha, so the summary
                    // reads as secondary.
                    Text(document.title, color = ink.copy(alpha = 0.82f), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text(
                        document.summary,
                        color = ink.copy(alpha = 0.62f),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 21.sp
                    )
                }
            }
            PrivacyMetaLine(
                label = "更新时间",
                value = document.updatedAt,
                accent = themeAccentColor,
                icon = MineIcon.Calendar
            )
            // Unlike the update-time line, this call leaves out the icon argument.
            PrivacyMetaLine(
                label = "适用范围",
                value = document.scope,
                accent = themeAccentColor
            )
        }
    }
}
