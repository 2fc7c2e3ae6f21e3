/*
 * Shows the saved light favorites: the screen loads the list once through a store and keeps the
 * list and any load error in remembered state. It passes these, the store and the saveable
 * feedback and legacy-entry holders to LightFavoritesScreenLambda, which draws the page content.
 * Two dialogs sit above that content. One shows any non-blank feedback text. The other asks for a
 * mode when a stored legacy entry parses, then calls onApply. The card, section title and symbol
 * composables draw each favorite with Canvas paths sized as fractions of their bounds, so the
 * shapes scale with whatever size they are given.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.ui.screens.settings.ThemeTones
import org.json.JSONObject

@Composable
fun LightFavoritesScreen(onBack: () -> Unit, onApply: (SavedLightFavorite) -> Unit) {
    val context = LocalContext.current
    // remember with no key keeps one store for the life of this composition, even if the context
    // value changes.
    val store = remember { LightFavoriteStore(context) }
    // runCatching turns any exception from load into a failed Result instead of crashing
    // composition. Keying on store means load runs once while the same store is kept.
    val initialLoad = remember(store) { runCatching { store.load() } }
    // A failed load yields an empty list. Plain remember keeps this across recompositions but not
    // across activity recreation, so a recreated screen loads from the store again.
    val favorites = remember { mutableStateOf(initialLoad.getOrDefault(emptyList())) }
    // null on success. On failure it holds the exception's message, which can itself be null.
    val loadError = remember { mutableStateOf(initialLoad.exceptionOrNull()?.message) }
    // An empty or blank string means no feedback dialog, because the dialog below checks
    // isNotBlank.
    val feedbackState = rememberSaveable { mutableStateOf("") }
    var feedback by feedbackState
    // Only read here. Writes reach it through the State object passed down, and the saveable
    // default title holds until then.
    val feedbackTitleState = rememberSaveable { mutableStateOf("灯效收藏") }
    val feedbackTitle by feedbackTitleState
    // The pending legacy entry is kept as a JSON string, a type rememberSaveable can store without
    // a custom saver.
    val legacyModeJsonState = rememberSaveable { mutableStateOf<String?>(null) }
    var legacyModeJson by legacyModeJsonState
    // Parsed again on each recomposition. Malformed JSON or a failing read gives null, which hides
    // the dialog while the string stays set.
    val legacyMode = legacyModeJson?.let { json -> runCatching { SavedLightFavorite.read(JSONObject(json)) }.getOrNull() }
    val scheme = MaterialTheme.colorScheme
    val pageBackground = scheme.background
    // A luminance below 0.5 counts as dark: black (0) is dark, white (1) is light.
    val backgroundIsDark = pageBackground.luminance() < 0.5f

    Box(Modifier.fillMaxSize()) {
        AppGradientBackground(backgroundIsDark)
        // Every Text inside inherits Ink colour, an unspecified line height and no font padding
        // unless it overrides them.
        CompositionLocalProvider(
            LocalTextStyle provides LocalTextStyle.current.copy(
                color = Ink,
                lineHeight = TextUnit.Unspecified,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        ) {
            // The State holders themselves are passed, not their values, so the callee can write
            // favorites, feedback, the title or the legacy JSON, and the dialogs here react.
            LightFavoritesScreenLambda(
                scheme = scheme,
                onBack = onBack,
                loadError = loadError,
                favorites = favorites,
                store = store,
                legacyModeJson = legacyModeJsonState,
                onApply = onApply,
                feedbackTitle = feedbackTitleState,
                feedback = feedbackState
            )
        }
    }

    // Drawn after the Box, so it overlays the page. Both dismissing and confirming clear feedback,
    // which closes it.
    if (feedback.isNotBlank()) {
        AlertDialog(
            onDismissRequest = { feedback = "" },
            confirmButton = { TextButton(onClick = { feedback = "" }) { Text("知道了") } },
            title = { Text(feedbackTitle) },
            text = { Text(feedback) }
        )
    }
    // Older saved entries carry no mode, so the user picks one before applying.
    if (legacyMode != null) {
        // "稍后再说" only clears the pending JSON. Each mode button clears it first, then applies a
        // copy of the entry with the chosen mode.
        AlertDialog(
            onDismissRequest = { legacyModeJson = null },
            confirmButton = { TextButton(onClick = { legacyModeJson = null }) { Text("稍后再说") } },
            dismissButton = null,
            title = { Text("恢复旧收藏") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("旧版记录保存了颜色、亮度、速度和效果，但没有记录当时使用的模式。")
                    // These are the same mode strings that LightFavoriteCard branches on.
                    listOf("颜色", "特效", "律动").forEach { mode ->
                        OutlinedButton(
                            onClick = {
                                legacyModeJson = null
                                onApply(legacyMode.copy(mode = mode))
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("用 $mode 模式应用") }
                    }
                }
            }
        )
    }
}

@Composable
internal fun FavoriteSectionTitle(title: String, subtitle: String) {
    // Two stacked lines: a bold title and a dimmed, smaller subtitle.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = Ink.copy(alpha = 0.56f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun LightFavoriteCard(
    item: SavedLightFavorite,
    primary: String,
    onPrimary: () -> Unit,
    onShare: () -> Unit,
    modifier: Modifier
) {
    val scheme = MaterialTheme.colorScheme
    // If the stored hex gives no colour from ThemeTones.parse, the theme primary is used as the
    // gradient start.
    val color = ThemeTones.parse(item.colorHex) ?: scheme.primary
    // Any mode other than "特效" or "律动", including an empty or unknown one, is labelled as a custom
    // colour.
    val type = when (item.mode) {
        "特效" -> "特效 · ${item.effectName}"
        "律动" -> "律动 · 当前参数"
        else -> "颜色 · 自定义"
    }
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(24.dp),
        color = scheme.surface,
        border = BorderStroke(1.dp, scheme.outlineVariant.copy(alpha = 0.72f))
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(86.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(Brush.linearGradient(listOf(color, scheme.tertiary.copy(alpha = 0.82f))))
            ) {
                // Six fixed fractional positions keep the sparkles in the same relative places at
                // any card size. Indices 0 and 3 are drawn larger (3dp) than the rest (2dp).
                Canvas(Modifier.matchParentSize()) {
                    listOf(0.20f to 0.38f, 0.86f to 0.34f, 0.75f to 0.55f, 0.18f to 0.70f, 0.92f to 0.66f, 0.45f to 0.16f)
                        .forEachIndexed { index, (x, y) ->
                            val size = if (index % 3 == 0) 3.dp.toPx() else 2.dp.toPx()
                            // Inside the lambda, size is the local radius, so this.size is needed
                            // to reach the DrawScope's canvas size.
                            val cx = this.size.width * x
                            val cy = this.size.height * y
                            // Four quadratic curves, each with its control point at the centre,
                            // bend inward and form a four-pointed star. Each tip lies one radius
                            // from the centre, so a 3dp radius spans 6dp.
                            val star = Path().apply {
                                moveTo(cx, cy - size)
                                quadraticBezierTo(cx, cy, cx + size, cy)
                                quadraticBezierTo(cx, cy, cx, cy + size)
                                quadraticBezierTo(cx, cy, cx - size, cy)
                                quadraticBezierTo(cx, cy, cx, cy - size)
                                close()
                            }
                            drawPath(star, Color.White.copy(alpha = 0.22f))
                        }
                }
                // Flash effects show the bolt. Otherwise the 律动 mode shows Music before effect-43
                // is checked, so a 律动 entry never shows Sparkle. Everything else shows Star.
                if (item.effectKind == "flash") {
                    FavoriteSymbol("bolt", Modifier.align(Alignment.TopEnd).padding(12.dp).size(22.dp), Color.White)
                } else {
                    LightLineIcon(
                        type = if (item.mode == "律动") LightIconType.Music else if (item.effectKind == "effect-43") LightIconType.Sparkle else LightIconType.Star,
                        modifier = Modifier.align(Alignment.TopEnd).padding(12.dp).size(22.dp),
                        tint = Color.White
                    )
                }
                Column(
                    Modifier.align(Alignment.BottomStart).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    Text(item.title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    Text(type, color = Color.White.copy(alpha = 0.82f), fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                }
            }
            // The detail line is capped at two lines.
            Text(item.detail, color = Ink.copy(alpha = 0.58f), fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the primary button all the row width left after the 36dp share
                // button and the 8dp gap.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(34.dp)
                        .clip(CircleShape)
                        .background(scheme.primary)
                        .clickable(onClick = onPrimary),
                    contentAlignment = Alignment.Center
                ) { Text(primary, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1) }
                // The share button shows only an icon, so the semantics label gives screen readers
                // a name that includes the favorite's title.
                Box(
                    modifier = Modifier
                        .size(width = 36.dp, height = 34.dp)
                        .clip(CircleShape)
                        .background(scheme.surface)
                        .border(1.dp, scheme.outlineVariant.copy(alpha = 0.72f), CircleShape)
                        .semantics { contentDescription = "分享${item.title}" }
                        .clickable(onClick = onShare),
                    contentAlignment = Alignment.Center
                ) { FavoriteSymbol("share", Modifier.size(17.dp), scheme.primary) }
            }
        }
    }
}

@Composable
internal fun FavoriteSymbol(kind: String, modifier: Modifier, color: Color) {
    // All points are fractions of the canvas width and height, so each glyph scales to its
    // modifier. Any kind that is not "bookmark" or "bolt" draws the share symbol.
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        when (kind) {
            "bookmark" -> drawPath(Path().apply {
                // Bookmark outline with rounded top corners and a V notch whose point sits at 72%
                // of the height.
                moveTo(w * 0.22f, h * 0.06f); lineTo(w * 0.78f, h * 0.06f); quadraticBezierTo(w * 0.86f, h * 0.06f, w * 0.86f, h * 0.16f)
                lineTo(w * 0.86f, h * 0.93f); lineTo(w * 0.50f, h * 0.72f); lineTo(w * 0.14f, h * 0.93f)
                lineTo(w * 0.14f, h * 0.16f); quadraticBezierTo(w * 0.14f, h * 0.06f, w * 0.22f, h * 0.06f); close()
            }, color)
            "bolt" -> drawPath(Path().apply {
                // Filled zigzag bolt that touches both the top and bottom edges of the canvas.
                moveTo(w * 0.60f, 0f); lineTo(w * 0.10f, h * 0.58f); lineTo(w * 0.46f, h * 0.58f)
                lineTo(w * 0.36f, h); lineTo(w * 0.90f, h * 0.38f); lineTo(w * 0.55f, h * 0.38f); close()
            }, color)
            else -> {
                // The stroke is 9% of the width. On the 17dp share icon that is about 1.5dp.
                val stroke = Stroke(width = w * 0.09f, cap = StrokeCap.Round)
                drawPath(Path().apply {
                    // Open tray: it rises from the bottom corners to 35% of the height and leaves
                    // a gap in the top middle for the arrow.
                    moveTo(w * 0.25f, h * 0.35f); lineTo(w * 0.14f, h * 0.35f); lineTo(w * 0.14f, h * 0.92f)
                    lineTo(w * 0.86f, h * 0.92f); lineTo(w * 0.86f, h * 0.35f); lineTo(w * 0.75f, h * 0.35f)
                }, color, style = stroke)
                // Arrow shaft runs from 60% of the height up to near the top edge. The next two
                // lines are its left and right heads, drawn with the same width and round caps.
                drawLine(color, Offset(w * 0.50f, h * 0.60f), Offset(w * 0.50f, h * 0.02f), strokeWidth = w * 0.09f, cap = StrokeCap.Round)
                drawLine(color, Offset(w * 0.50f, h * 0.02f), Offset(w * 0.28f, h * 0.22f), strokeWidth = w * 0.09f, cap = StrokeCap.Round)
                drawLine(color, Offset(w * 0.50f, h * 0.02f), Offset(w * 0.72f, h * 0.22f), strokeWidth = w * 0.09f, cap = StrokeCap.Round)
            }
        }
    }
}
