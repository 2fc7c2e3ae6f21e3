/*
 * Renders the member-level screen and the points-center screen, plus the shared card, tile,
 * button, rule-row and glyph building blocks they use. Both screens take a GrowthSnapshot and a
 * status string from the caller, derive display values from them (level progress, today's check-in
 * state, reward and sync labels), and lay out a header above a LazyColumn of cards. The points
 * screen keeps a remembered Instant that moves forward on resume and at each check-in day
 * boundary, so snapshot.checkInDay is re-evaluated without new input. Rule rows pick their colours
 * and status label from the rule's linked flag. Glyphs are drawn on a Canvas from coordinates
 * given as fractions of the canvas size.
 */
package com.belnefen.lightcontrol.ui.screens.mine

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.belnefen.lightcontrol.GlassCard
import com.belnefen.lightcontrol.IosTopBar
import com.belnefen.lightcontrol.MineLineIcon
import com.belnefen.lightcontrol.MineIcon
import com.belnefen.lightcontrol.data.account.GrowthSnapshot
import com.belnefen.lightcontrol.data.account.checkInBusinessDate
import com.belnefen.lightcontrol.ink
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.delay

/**
 * Rules appear in this order in the points-center rules card. The final Boolean is the rule's
 * linked flag: the first four are true and show in the primary colour with the "can record now"
 * label, and the last three are false and show greyed with the "settle when online" label.
 */
internal val growthPointRules = listOf(
    GrowthPointRule("每日签到", "签到成功后由账号服务写入积分记录。", "最高 +7×等级倍率", GrowthPointGlyph.Calendar, true),
    GrowthPointRule("连接应援棒", "连接成功且控制通道就绪后会请求账号服务入账，同一设备每天只记一次。", "+5 分", GrowthPointGlyph.Radio, true),
    GrowthPointRule("首次绑定设备", "首次绑定设备会获得一次性成长积分，同一账号同一设备只记一次。", "+20 分", GrowthPointGlyph.Link, true),
    GrowthPointRule("应援棒使用时间", "手机实际控制应援棒累计满 10 分钟后会请求账号服务入账，只统计控制通道 ready 后的真实控制时长。", "+2 分", GrowthPointGlyph.Timer, true),
    GrowthPointRule("每日打开", "每日打开、灯控操作和广播同步已写入规则模型，但仍按待接入展示。", "待接入", GrowthPointGlyph.Sun, false),
    GrowthPointRule("灯控操作", "灯控操作需要确认真实下发成功后才会开放入账，当前不提前承诺到账。", "待接入", GrowthPointGlyph.Sliders, false),
    GrowthPointRule("广播同步", "广播同步规则已经保留分值，等待服务端灰度后再显示为已接入。", "待接入", GrowthPointGlyph.Broadcast, false),
)

/**
 * Wraps content in a GlassCard and sets the default content colour to ink at 82% alpha, so any
 * Text inside without an explicit colour inherits it. The title defaults to empty and is passed
 * through to GrowthCardContent unchanged.
 */
@Composable
internal fun GrowthCard(
    title: String = "",
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    GlassCard(modifier) {
        CompositionLocalProvider(LocalContentColor provides ink.copy(alpha = 0.82f)) {
            GrowthCardContent(title, content)
        }
    }
}

/**
 * Both screens use this as their top bar, with the back arrow wired to onBack.
 */
@Composable
private fun GrowthHeader(title: String, onBack: () -> Unit) {
    IosTopBar(title, onBack)
}

/**
 * Centre-aligned metric tile: the icon is tinted directly, with the value above a smaller label in
 * onSurfaceVariant, on a 70% surface background clipped to 18dp corners.
 */
@Composable
internal fun GrowthMetric(
    label: String,
    value: String,
    icon: MineIcon,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.7f))
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MineLineIcon(icon, Modifier.size(20.dp), tint)
        Text(value, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Start-aligned counterpart of GrowthMetric. The icon sits white inside a filled circle of the
 * tint at 86% alpha, and the label uses ink at 54% rather than the theme colour.
 */
@Composable
internal fun MemberMetric(
    label: String,
    value: String,
    icon: MineIcon,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.7f))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .background(tint.copy(alpha = 0.86f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            MineLineIcon(icon, Modifier.size(19.dp), Color.White)
        }
        Text(value, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(label, color = ink.copy(alpha = 0.54f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Full-width gradient pill button. The corner radius of 27dp is half the 54dp height, so both ends
 * are fully round.
 */
@Composable
internal fun GrowthAction(title: String, enabled: Boolean = true, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp)
            .clip(RoundedCornerShape(27.dp))
            .background(Brush.horizontalGradient(listOf(colors.primary, colors.secondary, colors.tertiary)))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // When enabled is false, clickable ignores taps and only the text fades to 60%. The
        // gradient stays the same, so the text alpha is the only visual cue.
        Text(title, color = Color.White.copy(alpha = if (enabled) 1f else 0.6f), fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun GrowthMemberScreen(
    snapshot: GrowthSnapshot,
    isLoggedIn: Boolean,
    status: String,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onLogin: () -> Unit,
) {
    // The snapshot's current level supplies both bounds for the progress bar below.
    val level = snapshot.level
    // Loading is inferred from substrings of the caller's status text, so rewording those messages
    // elsewhere silently changes whether this screen shows a loading state.
    val loading = status.contains("正在") || status.contains("检查中")
    // A null maximum marks the top level, which has no next threshold, so progress is pinned at
    // full.
    val next = level.maximum
    // Progress is the share of the current level's span already earned. For example, minimum 100,
    // maximum 300 and growth 250 give 150 / 200 = 0.75. coerceIn keeps growth outside the span
    // within 0 to 1.
    val progress = if (next == null) 1f else {
        ((snapshot.growth - level.minimum).toFloat() / (next - level.minimum).toFloat()).coerceIn(0f, 1f)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(top = 6.dp),
    ) {
        Box(modifier = Modifier.padding(horizontal = 18.dp), contentAlignment = Alignment.TopStart) {
            GrowthHeader("夭光VIP", onBack)
        }
        // weight(1f) lets the list take all height left under the header inside the Column, so it
        // scrolls instead of pushing the header away.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentPadding = PaddingValues(start = 18.dp, top = 28.dp, end = 18.dp, bottom = 46.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { MemberIntroCard() }
            item { MemberLevelHeader(level, snapshot, progress) }
            item { MemberStatusCard(isLoggedIn, status, snapshot, next, loading) }
            item { MemberBenefitsTitle() }
            item { MemberLevelDetail(level) }
            item { MemberGrowthGuide() }
            item { MemberLedgerSummary(snapshot, loading) }
            item { MemberLedgerTitle() }
            // An empty ledger gets a single placeholder item instead of rows.
            if (snapshot.ledger.isEmpty()) {
                item { MemberEmptyLedger() }
            } else {
                // At most the first 60 ledger entries are rendered, however long the ledger is.
                val rows = snapshot.ledger.take(60)
                // The key joins id and index so entries that share an id still get distinct
                // lazy-list keys. Each row receives the whole capped list plus its index.
                items(rows.size, key = { index -> "${rows[index].id}:$index" }) { index ->
                    MemberLedgerRow(rows, index)
                }
            }
            item { MemberFooter(onRefresh, loading, isLoggedIn, onLogin) }
        }
    }
}

@Composable
fun GrowthPointsScreen(
    snapshot: GrowthSnapshot,
    isLoggedIn: Boolean,
    status: String,
    busy: Boolean,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onLogin: () -> Unit,
    onCheckIn: () -> Unit,
) {
    // Remembered state holding the instant used to pick the check-in day. Writing it recomposes
    // the screen and recalculates day, rewards and status.
    val businessInstant = remember { mutableStateOf(Instant.now()) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle so the observer is re-registered if the owner changes. On resume the
    // instant jumps to now, which catches a day change that happened while the screen was in the
    // background.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                businessInstant.value = Instant.now()
            }
        }
        lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps it from outliving the screen.
        onDispose { lifecycle.removeObserver(observer) }
    }
    // This loop runs for as long as the screen is in composition and is cancelled when it leaves.
    LaunchedEffect(Unit) {
        // Refresh the business date shortly after the next check-in day begins.
        while (true) {
            val now = Instant.now()
            businessInstant.value = now
            // The next boundary is the start of the day after checkInBusinessDate(now),
            // interpreted as midnight UTC.
            val nextDay = checkInBusinessDate(now).plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC)
            // The extra 50ms makes the wake-up land just past the boundary. The 1-second floor
            // stops a zero or negative wait from spinning; for example, 500ms before the boundary
            // gives 550ms, which becomes 1000ms.
            delay((Duration.between(now, nextDay).toMillis() + 50L).coerceAtLeast(1_000L))
        }
    }
    val instant = businessInstant.value
    // Today's check-in state is always computed against the tracked instant, not the wall clock at
    // recomposition.
    val day = snapshot.checkInDay(instant)
    // These flags again depend on the exact wording of status messages produced elsewhere. The
    // first one alone is also passed to the check-in card.
    val refreshingCheckIn = status.contains("正在读取")
    val loading = refreshingCheckIn || status.contains("检查中") || status.contains("同步中")
    val reward = day.claimReward
    // A status that starts with the points prefix is replaced by the snapshot's own check-in text
    // for the day, but only when the snapshot is available. Any other status is shown as given.
    val displayStatus = if (status.startsWith("积分 ") && snapshot.available) snapshot.checkInStatusText(day) else status
    // While loading or busy, the syncing label is shown instead of a number. After today's
    // check-in, the reward is read from the history entry dated lastDate, falling back to the
    // reward formula for the current streak. Otherwise the claimable reward for today is shown.
    val displayedReward = if (loading || busy) {
        "同步中"
    } else if (day.checkedToday) {
        "+${snapshot.history.firstOrNull { it.date == snapshot.lastDate }?.reward ?: GrowthSnapshot.reward(snapshot.streak)}"
    } else {
        "+$reward"
    }
    // The first matching case wins: guest mode overrides everything, then syncing, then any
    // non-blank display status. "Synced" is shown only for available, non-cached data.
    val syncStatus = when {
        !isLoggedIn -> "游客模式，本机记录"
        loading || busy -> "账号积分同步中"
        displayStatus.isNotBlank() -> displayStatus
        snapshot.available && !snapshot.cached -> "已同步"
        else -> "账号同步"
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(top = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(modifier = Modifier.padding(horizontal = 18.dp), contentAlignment = Alignment.TopStart) {
            GrowthHeader("积分中心", onBack)
        }
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentPadding = PaddingValues(start = 18.dp, top = 28.dp, end = 18.dp, bottom = 46.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { PointsIntroCard() }
            item {
                PointsCheckInCard(snapshot, isLoggedIn, busy, day, loading, reward, onCheckIn, onLogin, status, displayStatus)
            }
            // The state object itself is passed rather than its value, so the status card reads
            // the instant directly.
            item { PointsStatusCard(snapshot, businessInstant) }
            item {
                // The rules card lists every entry of growthPointRules in its declared order.
                GrowthCard {
                    growthPointRules.forEach { rule -> GrowthPointRuleRow(rule) }
                }
            }
            item { PointsActivityCard() }
            item { PointsRewardCard(displayedReward, syncStatus) }
            item { PointsHistoryTitle() }
            if (snapshot.history.isEmpty()) {
                item { PointsEmptyHistory(loading) }
            } else {
                // The key uses the same id-plus-index scheme as the ledger, but history is not
                // capped.
                items(snapshot.history.size, key = { index -> "${snapshot.history[index].id}:$index" }) { index ->
                    PointsHistoryRow(snapshot.history, index)
                }
            }
            item { PointsFooter(onRefresh, busy, loading) }
        }
    }
}

@Composable
internal fun GrowthPointRuleRow(rule: GrowthPointRule) {
    // The linked flag drives every colour in the row: circle, points text and the status label,
    // which is green when linked and orange otherwise.
    val tint = if (rule.linked) MaterialTheme.colorScheme.primary else ink.copy(alpha = 0.30f)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(42.dp)
                .background(tint, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            GrowthPointIcon(rule.icon, Color.White, Modifier.size(18.dp))
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(rule.title, modifier = Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(
                    rule.points,
                    color = if (rule.linked) MaterialTheme.colorScheme.primary else ink.copy(alpha = 0.48f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Text(rule.detail, color = ink.copy(alpha = 0.56f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text(
                if (rule.linked) "当前可记录" else "联网后结算",
                color = if (rule.linked) Color(0xFF34C759) else Color(0xFFFF9500),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Activity rows take all their colours from the activity's tint, with the icon at full tint over a
 * 12% circle of the same tint.
 */
@Composable
internal fun GrowthPointActivityRow(activity: GrowthPointActivity) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(activity.tint.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            GrowthPointIcon(activity.icon, activity.tint, Modifier.size(17.dp))
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(activity.title, modifier = Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(activity.points, color = activity.tint, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Text(activity.detail, color = ink.copy(alpha = 0.56f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text(activity.status, color = ink.copy(alpha = 0.44f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun GrowthPointIcon(icon: GrowthPointGlyph, color: Color, modifier: Modifier) {
    // Only Edit maps to an existing line icon. Every other glyph falls through to the Canvas
    // drawing below.
    val mineIcon = when (icon) {
        GrowthPointGlyph.Edit -> MineIcon.Edit
        else -> null
    }
    if (mineIcon != null) {
        MineLineIcon(mineIcon, modifier, color)
    } else {
        Canvas(modifier = modifier) {
            val w = size.width
            val h = size.height
            // The stroke scales with the smaller side of the canvas at 9%; an 18dp canvas gives
            // roughly 1.6dp lines.
            val stroke = size.minDimension * 0.09f
            // Draws a rounded line between points given as fractions of the canvas size.
            fun line(x1: Float, y1: Float, x2: Float, y2: Float) = drawLine(
                color = color,
                start = Offset(w * x1, h * y1),
                end = Offset(w * x2, h * y2),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
            // Glyphs without a branch here, including Edit if it ever reaches this point, draw
            // nothing.
            when (icon) {
                // Outline of a calendar with two binding tabs. The right edge stops at 44% and the
                // bottom at 49% to leave the lower-right corner open for the tick drawn by the
                // last two lines.
                GrowthPointGlyph.Calendar -> {
                    line(0.15f, 0.17f, 0.81f, 0.17f)
                    line(0.15f, 0.17f, 0.15f, 0.85f)
                    line(0.15f, 0.85f, 0.49f, 0.85f)
                    line(0.81f, 0.17f, 0.81f, 0.44f)
                    line(0.15f, 0.36f, 0.81f, 0.36f)
                    line(0.32f, 0.06f, 0.32f, 0.27f)
                    line(0.64f, 0.06f, 0.64f, 0.27f)
                    line(0.55f, 0.71f, 0.69f, 0.85f)
                    line(0.69f, 0.85f, 0.96f, 0.54f)
                }
                // Filled house silhouette with a door notch cut into the bottom edge; its colour
                // comes only from the colour argument.
                GrowthPointGlyph.Home -> {
                    val house = Path().apply {
                        moveTo(0.04f * w, 0.46f * h)
                        lineTo(0.50f * w, 0.06f * h)
                        lineTo(0.96f * w, 0.46f * h)
                        lineTo(0.82f * w, 0.46f * h)
                        lineTo(0.82f * w, 0.92f * h)
                        lineTo(0.58f * w, 0.92f * h)
                        lineTo(0.58f * w, 0.63f * h)
                        lineTo(0.42f * w, 0.63f * h)
                        lineTo(0.42f * w, 0.92f * h)
                        lineTo(0.18f * w, 0.92f * h)
                        lineTo(0.18f * w, 0.46f * h)
                        close()
                    }
                    drawPath(house, color)
                }
                // Both glyphs draw a centre dot plus paired arcs at 24% and 40% radius. Each right
                // arc sweeps 110 degrees from -55, and each left arc mirrors it from 125.
                // Broadcast adds an outer ring on the canvas bounds.
                GrowthPointGlyph.Radio, GrowthPointGlyph.Broadcast -> {
                    if (icon == GrowthPointGlyph.Broadcast) {
                        drawCircle(color, style = Stroke(stroke))
                    }
                    drawCircle(color, radius = size.minDimension * 0.08f, center = center)
                    listOf(0.24f, 0.40f).forEach { radiusFactor ->
                        val arcSize = Size(w * radiusFactor * 2f, h * radiusFactor * 2f)
                        val topLeft = Offset(w * (0.5f - radiusFactor), h * (0.5f - radiusFactor))
                        drawArc(color, -55f, 110f, false, topLeft = topLeft, size = arcSize, style = Stroke(stroke, cap = StrokeCap.Round))
                        drawArc(color, 125f, 110f, false, topLeft = topLeft, size = arcSize, style = Stroke(stroke, cap = StrokeCap.Round))
                    }
                }
                GrowthPointGlyph.Link -> {
                    // Two overlapping stroked ovals tilted 40 degrees about a shared pivot form
                    // chain links. The plus sign at the top right is drawn after the rotate block,
                    // so it stays upright.
                    rotate(-40f, pivot = Offset(0.41f * w, 0.58f * h)) {
                        drawOval(color, topLeft = Offset(0.02f * w, 0.43f * h), size = Size(w * 0.48f, h * 0.30f), style = Stroke(stroke))
                        drawOval(color, topLeft = Offset(0.33f * w, 0.43f * h), size = Size(w * 0.48f, h * 0.30f), style = Stroke(stroke))
                    }
                    line(0.69f, 0.16f, 0.97f, 0.16f)
                    line(0.83f, 0.02f, 0.83f, 0.30f)
                }
                GrowthPointGlyph.Timer -> {
                    // The dial centre sits at 57% height to leave room for the button and stem
                    // above it. The hand runs from that centre straight up.
                    drawCircle(color, radius = w * 0.34f, center = Offset(w * 0.5f, h * 0.57f), style = Stroke(stroke))
                    line(0.39f, 0.08f, 0.61f, 0.08f)
                    line(0.50f, 0.08f, 0.50f, 0.20f)
                    line(0.50f, 0.57f, 0.50f, 0.34f)
                }
                GrowthPointGlyph.Sun -> {
                    drawCircle(color, radius = w * 0.23f, center = center)
                    // A single ray is drawn eight times, rotated 45 degrees apart around the
                    // centre.
                    repeat(8) { index ->
                        rotate(index * 45f, pivot = center) {
                            line(0.50f, 0.06f, 0.50f, 0.16f)
                        }
                    }
                }
                GrowthPointGlyph.Sliders -> {
                    // Three tracks, each with a knob. The middle knob sits at 68% across, the
                    // others at 32%, which gives the staggered slider look.
                    listOf(0.22f, 0.50f, 0.78f).forEachIndexed { index, y ->
                        line(0.08f, y, 0.92f, y)
                        drawCircle(color, radius = w * 0.085f, center = Offset(if (index == 1) 0.68f * w else 0.32f * w, h * y))
                    }
                }
                GrowthPointGlyph.Check -> {
                    // The filled circle uses the given colour, but the tick is always white,
                    // whatever colour is passed in.
                    drawCircle(color)
                    drawLine(Color.White, Offset(0.25f * w, 0.50f * h), Offset(0.43f * w, 0.68f * h), strokeWidth = stroke, cap = StrokeCap.Round)
                    drawLine(Color.White, Offset(0.43f * w, 0.68f * h), Offset(0.76f * w, 0.32f * h), strokeWidth = stroke, cap = StrokeCap.Round)
                }
                GrowthPointGlyph.Book -> {
                    // Open book: the centre spine plus two pages that slant up toward the outer
                    // corners and meet the spine at the bottom.
                    line(0.50f, 0.15f, 0.50f, 0.90f)
                    line(0.50f, 0.15f, 0.08f, 0.08f)
                    line(0.08f, 0.08f, 0.08f, 0.78f)
                    line(0.08f, 0.78f, 0.50f, 0.90f)
                    line(0.50f, 0.15f, 0.92f, 0.08f)
                    line(0.92f, 0.08f, 0.92f, 0.78f)
                    line(0.92f, 0.78f, 0.50f, 0.90f)
                }
                else -> Unit
            }
        }
    }
}
