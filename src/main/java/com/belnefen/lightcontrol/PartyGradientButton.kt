/*
 * Draws a full-width, 50dp-tall capsule filled with a left-to-right gradient of the theme's
 * primary, secondary and tertiary colours, with a bold white label centred on it, and passes taps
 * to onClick only while enabled.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The party screens' main action: a 50dp capsule with the primary-secondary-tertiary gradient and
 * white text. Disabled, it ignores taps and fades to 45%. It fills the width it is given.
 */
@Composable
fun PartyGradientButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // The caller's modifier is applied first, so its padding sits outside the capsule. Alpha comes
    // before clip and background so the gradient and the label fade together, and clip comes
    // before background and clickable so the gradient and the press indication stay inside the
    // rounded shape.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(CircleShape)
            .background(Brush.horizontalGradient(listOf(scheme.primary, scheme.secondary, scheme.tertiary)))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
