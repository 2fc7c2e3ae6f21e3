/*
 * Shows a privacy document's summary as one bold text in a lazy list. The invoke operator extends
 * LazyItemScope, so it is called from inside a lazy list item's content.
 */
package com.belnefen.lightcontrol.ui.screens.mine

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.ink

private class PrivacyDocumentSummaryItem(
    private val document: PrivacyDocument
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            text = document.summary,
            color = ink.copy(alpha = 0.62f),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 21.sp
        )
    }
}
