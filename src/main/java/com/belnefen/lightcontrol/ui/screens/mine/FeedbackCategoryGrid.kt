/*
 * Lays out feedback categories as a grid of selectable chips, using one or two columns depending
 * on the width available. The categories are split into rows by the column count. Each chip reads
 * the shared selectedCategory state to show whether it is selected, and tapping a chip sets that
 * state and clears submitStatus.
 */
package com.belnefen.lightcontrol.ui.screens.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The receiver scope supplies maxWidth, so this must be called inside a BoxWithConstraints.
 */
@Composable
internal fun BoxWithConstraintsScope.FeedbackCategoryGrid(
    categories: List<String>,
    themeAccentColor: Color,
    selectedCategory: MutableState<String>,
    submitStatus: MutableState<String>
) {
    // Narrow layouts show one category per row
    val columns = if (maxWidth < 344.dp) 1 else 2
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Chunking leaves the last row short when the count does not divide evenly; for example,
        // five categories in two columns give rows of 2, 2 and 1.
        categories.chunked(columns).forEach { rowCategories ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each chip takes weight 1f, so the chips in a row share its width equally.
                rowCategories.forEach { category ->
                    FeedbackCategoryChip(
                        label = category,
                        selected = selectedCategory.value == category,
                        themeAccentColor = themeAccentColor,
                        onClick = {
                            selectedCategory.value = category
                            submitStatus.value = ""
                        },
                        modifier = Modifier.weight(1f)
                    )
                }
                // Fill the unused cell so an incomplete row keeps the column widths
                if (rowCategories.size < columns) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
