/*
 * Builds a contact-support screen in Compose, along with shared building blocks for it.
 * FeedbackPage lays out a top bar above a scrolling lazy list, and FeedbackContactHome fills that
 * list with cards made by FeedbackVisualCard. Tapping the copy or mail row calls a context helper,
 * and its Boolean result picks a notice string held in remembered state. A non-empty notice opens
 * an AlertDialog, and closing the dialog clears it. Several rows hand off to the caller's
 * onFeedback callback. FeedbackPrimaryButton and FeedbackGlyph draw a gradient pill button and
 * small vector icons scaled to their canvas.
 */
package com.belnefen.lightcontrol.ui.screens.mine

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.navigationInk
import com.belnefen.lightcontrol.IosTopBar
import kotlin.Pair

@Composable
fun FeedbackContactHome(
    onBack: () -> Unit,
    onFeedback: () -> Unit,
) {
    val textColor = navigationInk
    val context = LocalContext.current
    val supportEmail = "support@lightcontrol.example"
    // Remembered across recompositions, so the notice survives until the dialog clears it; any
    // non-empty value makes the dialog below appear.
    var contactNotice by remember { mutableStateOf("") }
    FeedbackPage(
        title = "联系客服",
        onBack = onBack,
    ) {
        item {
            // firstOrNull hands over null rather than throwing when the spec list is empty.
            RotatingNavigationSymbol(navigationStarSymbolSpecs.firstOrNull(), color = textColor)
        }
        item {
            FeedbackFormSection("联系信息") {
                FeedbackVisualCard {
                    FeedbackInfoRow("copy", "邮箱", supportEmail, actionGlyphKind = "copy") {
                        // The helper's Boolean result picks the success or failure text; either
                        // text is non-empty, so the dialog always opens after a tap.
                        contactNotice = if (context.copyTextToClipboard(supportEmail)) "已复制" else "复制失败"
                    }
                    FeedbackInfoRow("mail", "邮件", supportEmail, actionGlyphKind = "open") {
                        contactNotice = if (context.openEmailToSupport()) "已跳转邮件客户端" else "无法打开邮件客户端"
                    }
                    FeedbackInfoRow("chat", "在线反馈", "通过后台反馈通道使用客服工作台", actionGlyphKind = "open") {
                        onFeedback()
                    }
                    // These two rows are given no click action.
                    FeedbackInfoRow("book", "使用帮助", "遇到问题时会结合日志继续跟进")
                    FeedbackInfoRow("shield", "隐私说明", "身份证仅用于账户归属识别，原始证件不会展示", showDivider = false)
                }
            }
        }
        item {
            FeedbackFormSection("快捷处理") {
                FeedbackVisualCard {
                    FeedbackInfoRow("pen", "提交反馈", "用内置反馈表单补充流程和截图", actionGlyphKind = "chevron", onClick = onFeedback)
                    FeedbackInfoRow("file", "VIP / 支付问题", "附加订单号、支付方式和付款时间", actionGlyphKind = "chevron", onClick = onFeedback)
                    FeedbackInfoRow("layers", "投屏问题", "附加设备型号、投屏模式和失败说明", showDivider = false, actionGlyphKind = "chevron", onClick = onFeedback)
                }
            }
        }
    }
    // Placed outside FeedbackPage so the dialog is shown over the whole page rather than as a list
    // item; dismissing it or tapping OK resets the notice and removes it.
    if (contactNotice.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { contactNotice = "" },
            confirmButton = { TextButton(onClick = { contactNotice = "" }) { NeonText("OK") } },
            title = { NeonText("联系客服", style = MaterialTheme.typography.titleLarge) },
            text = { Text(contactNotice) },
        )
    }
}

@Composable
fun FeedbackVisualCard(
    content: @Composable ColumnScope.() -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // The same 28dp rounded shape is used for the clip and the border, so the border follows the
    // clipped edge; children are spaced 14dp apart inside 18dp padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(scheme.surface.copy(alpha = 0.70f))
            .border(1.dp, scheme.outlineVariant.copy(alpha = 0.6f), RoundedCornerShape(28.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        content = content,
    )
}

@Composable
fun FeedbackPrimaryButton(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Int = 52,
    icon: String? = null,
    onClick: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    Box(
        modifier = modifier
            .height(height.dp)
            .clip(CircleShape)
            .background(Brush.horizontalGradient(listOf(scheme.primary, scheme.secondary, scheme.tertiary)))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (icon != null) FeedbackGlyph(icon, Color.White, Modifier.size(18.dp))
            Text(label, color = Color.White.copy(alpha = if (enabled) 1f else 0.55f), fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun FeedbackPage(
    title: String,
    onBack: () -> Unit,
    content: LazyListScope.() -> Unit,
) {
    // Every Text inside the page inherits includeFontPadding = false, so glyph boxes are not
    // padded by extra font metrics.
    CompositionLocalProvider(
        LocalTextStyle provides LocalTextStyle.current.copy(
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .imePadding()
                .padding(top = 6.dp),
        ) {
            Box(modifier = Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) {
                IosTopBar(title, onBack)
            }
            // weight(1f) gives the list whatever height remains under the top bar, so the list
            // itself scrolls; the 46dp bottom padding lets the last card scroll clear of the
            // bottom edge.
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(start = 18.dp, top = 18.dp, end = 18.dp, bottom = 46.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                content = content,
            )
        }
    }
}

@Composable
fun FeedbackGlyph(
    kind: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // Every coordinate is a fraction of the canvas width or height, so the icon scales with the
    // size the caller's modifier gives it, such as 18dp in FeedbackPrimaryButton. With no size
    // set, the canvas has no area to draw on.
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // The stroke scales with width, so a 100px canvas gets an 8.5px stroke.
        val stroke = w * 0.085f
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) {
            drawLine(color, Offset(w * x1, h * y1), Offset(w * x2, h * y2), stroke, cap = StrokeCap.Round)
        }
        // The when has no else branch, so any kind other than the six listed leaves the canvas
        // empty.
        when (kind) {
            "copy" -> {
                // Back sheet: a stroked rounded rectangle spanning 0.15 to 0.68 across and 0.31 to
                // 0.94 down.
                drawRoundRect(color, Offset(w * 0.15f, h * 0.31f), Size(w * 0.53f, h * 0.63f), CornerRadius(w * 0.07f), style = Stroke(stroke))
                // Front sheet is an open outline that starts just above the back sheet, turns
                // along a cut corner and stops at 0.75, so it never crosses into the back sheet's
                // area.
                val page = Path().apply {
                    moveTo(w * 0.39f, h * 0.24f)
                    lineTo(w * 0.39f, h * 0.07f)
                    lineTo(w * 0.68f, h * 0.07f)
                    lineTo(w * 0.87f, h * 0.26f)
                    lineTo(w * 0.87f, h * 0.70f)
                    lineTo(w * 0.75f, h * 0.70f)
                }
                drawPath(page, color, style = Stroke(stroke, cap = StrokeCap.Round))
                // These two lines draw the fold of the cut corner, from its top down to 0.26 and
                // then across.
                line(0.68f, 0.07f, 0.68f, 0.26f)
                line(0.68f, 0.26f, 0.86f, 0.26f)
            }
            "edit" -> {
                // A rounded box outline whose top edge stops at 0.61 and whose right side stops at
                // 0.43, leaving the top-right corner open for the pencil.
                val path = Path().apply {
                    moveTo(w * 0.61f, h * 0.14f)
                    lineTo(w * 0.26f, h * 0.14f)
                    quadraticTo(w * 0.10f, h * 0.14f, w * 0.10f, h * 0.30f)
                    lineTo(w * 0.10f, h * 0.77f)
                    quadraticTo(w * 0.10f, h * 0.91f, w * 0.25f, h * 0.91f)
                    lineTo(w * 0.70f, h * 0.91f)
                    quadraticTo(w * 0.86f, h * 0.91f, w * 0.86f, h * 0.75f)
                    lineTo(w * 0.86f, h * 0.43f)
                }
                drawPath(path, color, style = Stroke(stroke, cap = StrokeCap.Round))
                // The pencil is drawn with three lines: a diagonal shaft, a short tip toward the
                // lower left, and a crossbar at the upper end.
                line(0.38f, 0.61f, 0.88f, 0.11f)
                line(0.32f, 0.72f, 0.38f, 0.61f)
                line(0.80f, 0.06f, 0.94f, 0.20f)
            }
            "mail" -> {
                // Each panel is a closed polygon filled in solid color, because drawPath is given
                // no Stroke, unlike the other icons.
                fun panel(vararg points: Pair<Float, Float>) {
                    val path = Path().apply {
                        points.forEachIndexed { index, (x, y) ->
                            if (index == 0) moveTo(w * x, h * y) else lineTo(w * x, h * y)
                        }
                        close()
                    }
                    drawPath(path, color)
                }
                // The four panels are the top flap, the left and right side triangles, and a
                // five-point bottom piece whose peak at 0.65 sits below the flap tip at 0.55.
                panel(0.03f to 0.16f, 0.97f to 0.16f, 0.5f to 0.55f)
                panel(0.03f to 0.24f, 0.34f to 0.51f, 0.03f to 0.79f)
                panel(0.97f to 0.24f, 0.66f to 0.51f, 0.97f to 0.79f)
                panel(0.08f to 0.84f, 0.38f to 0.55f, 0.5f to 0.65f, 0.62f to 0.55f, 0.92f to 0.84f)
            }
            "open" -> {
                // A rounded square with an arrow pointing up and to the right: a diagonal shaft
                // plus two head lines that meet at (0.69, 0.32).
                drawRoundRect(color, Offset(w * 0.10f, h * 0.10f), Size(w * 0.80f, h * 0.80f), CornerRadius(w * 0.17f), style = Stroke(stroke))
                line(0.34f, 0.68f, 0.69f, 0.32f)
                line(0.40f, 0.32f, 0.69f, 0.32f)
                line(0.69f, 0.32f, 0.69f, 0.61f)
            }
            "seal" -> {
                val path = Path()
                // Twenty-four points spaced π/12 (15°) apart, starting at the top because of the
                // −π/2 offset. Even points use radius 0.47 and odd points 0.40, giving a 12-tooth
                // edge; for example, index 0 lands at (0.5, 0.03) and index 1 at 75° before
                // horizontal with radius 0.40.
                repeat(24) { index ->
                    val angle = Math.PI * index / 12 - Math.PI / 2
                    val radius = if (index % 2 == 0) 0.47f else 0.40f
                    val x = 0.5f + kotlin.math.cos(angle).toFloat() * radius
                    val y = 0.5f + kotlin.math.sin(angle).toFloat() * radius
                    if (index == 0) path.moveTo(w * x, h * y) else path.lineTo(w * x, h * y)
                }
                path.close()
                // The outline uses three quarters of the normal stroke so the teeth stay distinct;
                // the two lines after it draw a check mark.
                drawPath(path, color, style = Stroke(stroke * 0.75f))
                line(0.30f, 0.50f, 0.44f, 0.64f)
                line(0.44f, 0.64f, 0.72f, 0.35f)
            }
            "chevron" -> {
                // Two lines meet at (0.73, 0.50) to make a right-pointing arrowhead.
                line(0.30f, 0.10f, 0.73f, 0.50f)
                line(0.73f, 0.50f, 0.30f, 0.90f)
            }
        }
    }
}
