/*
 * Builds the body of a settings sheet as a ColumnScope lambda. An outer column takes 94% of the
 * available height and is padded above the soft keyboard. It holds a fixed header with a circular
 * close button, then a weighted scrolling column with a large title and the caller's settings. The
 * caller owns the scroll state and the dismiss callback.
 */
package com.belnefen.lightcontrol.ui.screens.sign

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Settings sheet: a close button row above a scrolling column holding the given settings. */
internal fun settingsContent(
    settingsScroll: ScrollState,
    dismissSettings: () -> Unit,
    settings: @Composable ColumnScope.() -> Unit,
): @Composable ColumnScope.() -> Unit = {
    Column(
        Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.94f)
            .imePadding(),
    ) {
        // The header sits outside the scrolling column, so the close button never scrolls away,
        // and it keeps at least 56dp of height.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(16.dp, 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Clipping before background makes the fill circular; the translucent fill and faint
            // outline keep the button visible over any backdrop.
            TextButton(
                onClick = dismissSettings,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.85f))
                    .border(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f), CircleShape),
                contentPadding = PaddingValues(17.dp, 8.dp),
            ) {
                Text("关闭")
            }
        }
        // weight(1f) gives this column only the height left under the header, so the settings
        // scroll inside the sheet instead of overflowing it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(settingsScroll)
                .padding(horizontal = 18.dp)
                .padding(top = 4.dp, bottom = 18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The title scrolls with the settings; the column's 16dp spacing plus this 10dp
            // padding set it apart from the first setting.
            Text(
                text = "灯牌设置",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 10.dp),
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
            )
            // The caller's settings run in this ColumnScope, so they inherit the 16dp spacing and
            // the horizontal padding.
            settings()
        }
    }
}
