/*
 * Wraps a Column in the party screens' card look, with the order of modifiers deciding which space
 * lies outside the outline and which inside.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The party screens' card: a near-opaque surface with a thin outline whose children stack
 * verticalGap apart. outerPadding is space kept around the card, the other paddings inside it.
 */
@Composable
fun PartyWhiteCard(
    cornerRadius: Dp = 24.dp,
    horizontalPadding: Dp = 18.dp,
    verticalPadding: Dp = 18.dp,
    minHeight: Dp = 0.dp,
    verticalGap: Dp = 12.dp,
    outerPadding: Dp = 0.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The clip and the border share one shape, so the outline follows the clipped corners.
    val shape = RoundedCornerShape(cornerRadius)
    val scheme = MaterialTheme.colorScheme
    // outerPadding comes first, so it stays outside the background and outline, and heightIn
    // counts the outline but not that space. The inner padding comes last, so with the defaults
    // the children sit 18dp inside the 1dp border.
    Column(
        modifier = Modifier
            .padding(outerPadding)
            .fillMaxWidth()
            .heightIn(min = minHeight)
            .clip(shape)
            .background(scheme.surface.copy(alpha = 0.92f))
            .border(1.dp, scheme.outlineVariant.copy(alpha = 0.6f), shape)
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        verticalArrangement = Arrangement.spacedBy(verticalGap),
        content = content,
    )
}
