/*
 * Draws a fixed theme preview made of a heading, a row of three equal-width colour capsules and a
 * row of two equal-width 94dp tiles. The first tile is a translucent card with two lines of text,
 * and the second is a gradient button face. Nested Column and Row containers with fixed spacing
 * handle the whole layout. Only the card tile reads its fill from
 * MaterialTheme.colorScheme.surface. Every other colour comes from ink, muted, yaoPurple or fixed
 * hex values.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.ThemePreviewCardContent() {
    // The 13dp padding applies on every side, so the rows get the parent width minus 26dp, and
    // spacedBy puts 12dp between the heading and each row.
    Column(
        modifier = Modifier.padding(13.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = "实时预览",
            color = ink,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        // Each pill has weight 1f, so the three share the width left after two 10dp gaps equally;
        // a 326dp row gives each (326 − 20) / 3 = 102dp.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ThemePreviewPill(
                text = "主色",
                color = yaoPurple,
                modifier = Modifier.weight(1f),
            )
            ThemePreviewPill(
                text = "辅色",
                color = Color(0xFFB49AF2),
                modifier = Modifier.weight(1f),
            )
            ThemePreviewPill(
                text = "强调",
                color = Color(0xFF5D38B4),
                modifier = Modifier.weight(1f),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // clip comes before background so the fill follows the 22dp corners, and padding comes
            // after background so the 14dp inset lies inside the coloured area, leaving 94 − 28 =
            // 66dp of height for the text column.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(94.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.90f))
                    .padding(14.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // fillMaxSize with Arrangement.Center centres the two text lines vertically within
                // that 66dp.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "卡片",
                        color = ink,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = "文字和描边会一起适配",
                        color = muted,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            // With no padding, the label is centred on the whole tile, and the gradient runs left
            // to right from yaoPurple to a fixed colour, clipped to the same 22dp corners.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(94.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(Brush.horizontalGradient(listOf(yaoPurple, Color(0xFF6D45B8)))),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "次按钮",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/** One colour of the preview: a capsule in that colour with its name in white. */
@Composable
internal fun ThemePreviewPill(text: String, color: Color, modifier: Modifier = Modifier) {
    // A 20dp corner radius is half the 40dp height, so both ends of the capsule are full
    // semicircles.
    Box(
        modifier = modifier.height(40.dp).clip(RoundedCornerShape(20.dp)).background(color),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
