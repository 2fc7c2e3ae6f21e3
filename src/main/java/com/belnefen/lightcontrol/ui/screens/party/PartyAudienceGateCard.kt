/*
 * Shows a card telling an audience member that they cannot control the room's lighting and
 * offering a button to bind their own light stick instead. The card keeps no state. Its only
 * behaviour is to call the caller's onChooseDevice when the gradient button is tapped. Both icons
 * are drawn on a Canvas, with every coordinate given as a fraction of the canvas width or height,
 * so the shapes scale with the size modifier and need no image assets.
 */
package com.belnefen.lightcontrol.ui.screens.party

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PartyAudienceGateCard(
    onChooseDevice: () -> Unit,
) {
    // The colour scheme is read here, in composable scope, because the Canvas draw lambdas below
    // run in DrawScope, where the composable MaterialTheme getter cannot be called.
    val colorScheme = MaterialTheme.colorScheme
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = colorScheme.surface.copy(alpha = 0.7f)),
        shape = RoundedCornerShape(28.dp),
    ) {
        // The vertical padding of 32dp and the 12dp spacing set the card's height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Shield with a padlock
            Canvas(modifier = Modifier.size(38.dp)) {
                val w = size.width
                val h = size.height
                // The shield outline starts at the top centre, runs down the right side, curves
                // into the bottom point at (0.5w, h), and mirrors back up the left side. Points at
                // x 0.88/0.12 and 0.84/0.16 sum to 1, so the shape is left-right symmetric.
                val path = Path().apply {
                    moveTo(w * 0.50f, 0f)
                    lineTo(w * 0.88f, h * 0.17f)
                    lineTo(w * 0.84f, h * 0.66f)
                    quadraticBezierTo(w * 0.78f, h * 0.86f, w * 0.50f, h)
                    quadraticBezierTo(w * 0.22f, h * 0.86f, w * 0.16f, h * 0.66f)
                    lineTo(w * 0.12f, h * 0.17f)
                    close()
                }
                drawPath(path, color = colorScheme.primary)
                // In Compose, angles are measured clockwise from three o'clock, so 180° to 360°
                // passes through 270° and draws the upper half of the oval. The oval spans y
                // 0.25h–0.55h, so the shackle ends at 0.40h, just above the lock body, which
                // starts at 0.42h.
                drawArc(
                    color = Color.White,
                    startAngle = 180f,
                    sweepAngle = 180f,
                    useCenter = false,
                    topLeft = Offset(w * 0.37f, h * 0.25f),
                    size = Size(w * 0.26f, h * 0.30f),
                    style = Stroke(width = 2.dp.toPx()),
                )
                // On a 38dp canvas the lock body covers x 12.2–25.8dp and y 16.0–26.6dp. This
                // keeps the shackle, at x 14.1–23.9dp, inside its width.
                drawRoundRect(
                    color = Color.White,
                    topLeft = Offset(w * 0.32f, h * 0.42f),
                    size = Size(w * 0.36f, h * 0.28f),
                    cornerRadius = CornerRadius(2.dp.toPx()),
                )
            }
            Text("观众没有场控权限", color = colorScheme.onBackground, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(
                "只有房间创建者可以发起全员灯效同步。观众绑定自己的应援棒后，会跟随房主下发的房间灯效。",
                color = colorScheme.onBackground.copy(alpha = 0.62f),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = 21.sp,
            )
            // Order matters here. The clip comes before background and clickable, so both the
            // gradient and the touch ripple are limited to the pill shape rather than the full
            // rectangle.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.horizontalGradient(
                            listOf(colorScheme.primary, colorScheme.secondary, colorScheme.tertiary),
                        ),
                    )
                    .clickable(onClick = onChooseDevice),
                contentAlignment = Alignment.Center,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Centre dot with signal arcs on both sides
                    Canvas(modifier = Modifier.size(18.dp)) {
                        drawCircle(Color.White, radius = 2.dp.toPx(), center = center)
                        // Each ratio gives one ring of arcs, and the offset (1 − ratio)/2 centres
                        // it. For example, on 18dp with ratio 0.55 the oval is 9.9dp wide and
                        // inset 4.05dp on each side. With 0.9 it is 16.2dp wide and inset 0.9dp.
                        listOf(0.55f, 0.9f).forEach { ratio ->
                            drawArc(
                                Color.White,
                                startAngle = -50f,
                                sweepAngle = 100f,
                                useCenter = false,
                                topLeft = Offset(size.width * (1 - ratio) / 2, size.height * (1 - ratio) / 2),
                                size = Size(size.width * ratio, size.height * ratio),
                                style = Stroke(1.5f.dp.toPx()),
                            )
                            // The span from 130° to 230° is the mirror of −50° to 50° around the
                            // vertical axis. It draws the matching arc on the left of the centre
                            // dot.
                            drawArc(
                                Color.White,
                                startAngle = 130f,
                                sweepAngle = 100f,
                                useCenter = false,
                                topLeft = Offset(size.width * (1 - ratio) / 2, size.height * (1 - ratio) / 2),
                                size = Size(size.width * ratio, size.height * ratio),
                                style = Stroke(1.5f.dp.toPx()),
                            )
                        }
                    }
                    // The label is white, matching the icon, so it stays readable over every
                    // colour of the gradient.
                    Text("绑定自己的应援棒", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
