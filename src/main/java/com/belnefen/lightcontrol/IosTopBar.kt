package com.belnefen.lightcontrol

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Navigation bar of the pushed screens: a round back button at the start and the title centred.
 * An empty title leaves only the back button.
 */
@Composable
fun IosTopBar(title: String, onBack: () -> Unit) {
    val arrow = navigationInk
    Box(modifier = Modifier.fillMaxWidth().height(52.dp)) {
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(40.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.93f))
                .semantics { contentDescription = "返回" }
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            // Two strokes meet at (28% width, 50% height) to form a left chevron.
            Canvas(modifier = Modifier.size(22.dp)) {
                val stroke = 2.dp.toPx()
                drawLine(arrow, Offset(size.width * 0.66f, size.height * 0.15f), Offset(size.width * 0.28f, size.height * 0.5f), stroke, StrokeCap.Round)
                drawLine(arrow, Offset(size.width * 0.28f, size.height * 0.5f), Offset(size.width * 0.66f, size.height * 0.85f), stroke, StrokeCap.Round)
            }
        }
        if (title.isNotEmpty()) {
            // The side padding keeps a long title clear of the back button.
            Text(
                title,
                modifier = Modifier.align(Alignment.Center).padding(horizontal = 48.dp),
                color = arrow,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
