package com.belnefen.lightcontrol.ui.screens.party

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import org.json.JSONObject

/** The product's page background behind a full-screen sheet: the theme's background as a soft gradient. */
@Composable
internal fun BoxScope.ProductBackground() {
    val scheme = MaterialTheme.colorScheme
    Box(Modifier.matchParentSize().background(Brush.verticalGradient(listOf(scheme.primaryContainer.copy(alpha = 0.35f), scheme.background))))
}

/** A tappable area that shrinks to pressedScale and fades to pressedAlpha while it is pressed. */
@Composable
internal fun PressableScale(
    modifier: Modifier = Modifier,
    pressedScale: Float = 0.96f,
    pressedAlpha: Float = 1f,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    Box(
        modifier
            .scale(if (pressed) pressedScale else 1f)
            .alpha(if (pressed) pressedAlpha else 1f)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        content = content,
    )
}

/** The strings of a JSON array field; a missing object or field gives none. */
internal fun JSONObject?.readStrings(key: String): List<String> {
    val array = this?.optJSONArray(key) ?: return emptyList()
    return (0 until array.length()).mapNotNull { array.optString(it).takeIf(String::isNotBlank) }
}
