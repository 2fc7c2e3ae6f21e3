/*
 * Builds the theme color settings screen in Compose, together with the bottom sheet and color
 * picker it opens and a set of small color and drawing helpers. NativeThemeSettings holds no tone
 * data of its own: it reads `tones` and `appearance` from the caller and sends every change back
 * through `onTones` or `onAppearance`, so the caller must pass the new values back in before the
 * screen shows them. Tapping a tone row sets `editingTone`, which composes ThemeToneSheet around
 * PrecisionThemePicker. Each color the picker emits flows back through the sheet's `onColor` to a
 * branch that either regenerates all tones from a new primary or overrides one secondary or accent
 * value. Every change is saved to the Context first and then reported.
 */
package com.belnefen.lightcontrol.ui.screens.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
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
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.IosTopBar
import com.belnefen.lightcontrol.ui.components.IosSlider
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Blends the red, green and blue channels in a straight line, so amount 0 gives a, 1 gives b and
 * 0.25 between red (1,0,0) and blue (0,0,1) gives (0.75,0,0.25); amount is not clamped here, and
 * alpha is not blended, so the result takes the constructor's default alpha.
 */
fun nativeMix(a: Color, b: Color, amount: Float): Color =
    Color(
        a.red + (b.red - a.red) * amount,
        a.green + (b.green - a.green) * amount,
        a.blue + (b.blue - a.blue) * amount,
    )

/** The same blend with this color as a. */
@JvmName("nativeMixWith")
fun Color.nativeMix(other: Color, amount: Float): Color = nativeMix(this, other, amount)

// Dark text on light colors, white text otherwise
internal fun Color.legible(): Color =
    if (red * 0.2126f + green * 0.7152f + blue * 0.0722f > 0.64f) Color(0xFF171221) else Color.White

/**
 * Composites this color over an opaque background using this color's alpha and returns an opaque
 * result; for example, an accent at alpha 0.12 over the surface gives 12% accent plus 88% surface.
 */
internal fun Color.over(background: Color): Color {
    // The alpha is read once and used for all three channels, so each output channel is a weighted
    // average of the two inputs.
    val a = alpha
    return Color(
        red * a + background.red * (1f - a),
        green * a + background.green * (1f - a),
        blue * a + background.blue * (1f - a),
    )
}

/** Saves the tones, then reports them, as NativeThemeSettings' own update does. */
internal fun update(context: android.content.Context, onTones: (ThemeTones) -> Unit, tones: ThemeTones) {
    // The tones are saved before onTones runs, so the callback only runs after the save call has
    // returned.
    tones.save(context); onTones(tones)
}

/**
 * Context-receiver form of update; it passes the receiver as the context and keeps the same
 * save-then-report order.
 */
internal fun android.content.Context.controlUpdate(onTones: (ThemeTones) -> Unit, tones: ThemeTones) =
    update(this, onTones, tones)

/**
 * Both this function and the Color.hex() extension would compile to a static hex(Color) in the
 * same JVM file class, so the JvmName is what keeps their signatures from clashing.
 */
@JvmName("hexOf")
internal fun hex(color: Color): String = color.hex()

/**
 * Screen state is hoisted: tones and appearance come from the caller, and the only local state is
 * UI state (list expansion, the sheet being open, the appearance menu, and the hex draft);
 * initialTone 0..2 opens straight into that tone's sheet.
 */
@Composable
fun NativeThemeSettings(
    tones: ThemeTones,
    appearance: Int,
    onTones: (ThemeTones) -> Unit,
    onAppearance: (Int) -> Unit,
    onBack: () -> Unit,
    initialTone: Int = -1, // -1: 总览, 0: 主色, 1: 辅色, 2: 强调色
) {
    // Starting expanded when a tone is preselected keeps the tone list visible behind the sheet
    // that opens at once.
    var expanded by remember { mutableStateOf(initialTone >= 0) }
    // -1 means no sheet is shown; 0, 1 and 2 select the primary, secondary and accent branches of
    // both activeColor and the sheet's onColor.
    var editingTone  by remember { mutableIntStateOf(initialTone) }
    var appearanceMenu by remember { mutableStateOf(false) }
    // Keyed on tones.primary, so whenever the primary changes (from the sheet, or from a valid hex
    // entry) the draft is rebuilt from the primary that the new tones actually carry.
    var hexDraft by remember(tones.primary) { mutableStateOf(tones.primary.hex()) }
    val ctx = LocalContext.current
    val ink = MaterialTheme.colorScheme.onSurface
    val accent = MaterialTheme.colorScheme.primary
    // When no secondary has been stored, the screen shows the theme scheme's secondary instead of
    // tones.secondary, so the "automatic" state displays the color the theme actually uses.
    val displayedSecondary = if (tones.secondaryStored) tones.secondary else MaterialTheme.colorScheme.secondary
    // Same fallback for the accent, using the scheme's tertiary color.
    val displayedAccent = if (tones.accentStored) tones.accent else MaterialTheme.colorScheme.tertiary

    val isEditing    = editingTone >= 0
    // The else branch covers both 2 and -1, but activeColor is only read when isEditing is true.
    val activeColor  = when (editingTone) {
        0 -> tones.primary
        1 -> displayedSecondary
        else -> displayedAccent
    }

    // Local helper that shadows the top-level update and captures ctx; it keeps the
    // save-before-report order.
    fun update(t: ThemeTones) {
        t.save(ctx); onTones(t)
    }

    // safeDrawingPadding keeps the top bar and list out from under the system bars and display
    // cutouts.
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(top = 6.dp)) {
        Box(Modifier.padding(horizontal = 18.dp), Alignment.TopStart) { IosTopBar("主题颜色", onBack) }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 18.dp, top = 18.dp, end = 18.dp, bottom = 46.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item {
                Text(
                    "选择应用的主色、辅色与强调色",
                    color = ink.copy(alpha = .6f),
                    fontSize = 15.sp,
                )
            }
            item {
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
                        .background(MaterialTheme.colorScheme.surface).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // The whole header row toggles the tone list, not just the chevron.
                    Row(
                        Modifier.fillMaxWidth().clickable { expanded = !expanded },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // PaletteGlyph fills its oval with the current primary, so the header
                        // previews the live color.
                        PaletteGlyph(tones.primary, Modifier.size(32.dp))
                        Text(
                            tones.primary.hex(),
                            Modifier.weight(1f),
                            color = ink,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The chevron points down while the list is open and right while it is
                        // closed.
                        ThemeControlGlyph(if (expanded) "down" else "right", ink.copy(alpha = .4f), Modifier.size(14.dp))
                    }
                    if (expanded) {
                        // The index i is also the editingTone code, so this label order must stay
                        // as primary, secondary, accent to match the when branches below.
                        listOf("主色", "辅色", "强调色").forEachIndexed { i, label ->
                            val swatch = listOf(tones.primary, displayedSecondary, displayedAccent)[i]
                            // Each row is filled with its own tone, and its text and icon use
                            // legible() so they stay readable on light and dark swatches alike.
                            Row(
                                Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(14.dp))
                                    .background(swatch).clickable { editingTone = i }
                                    .padding(horizontal = 14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    "$label ${swatch.hex()}",
                                    Modifier.weight(1f),
                                    color = swatch.legible(),
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                ThemeControlGlyph("sliders", swatch.legible(), Modifier.size(18.dp))
                            }
                        }
                        // Typing here only ever changes the primary; secondary and accent come
                        // from whatever ThemeTones.generate returns.
                        OutlinedTextField(
                            hexDraft,
                            {
                                // Input is cut to seven characters, the length of "#RRGGBB", so
                                // pasting "#12345678" keeps "#123456".
                                hexDraft = it.take(7)
                                // Only a draft that parses replaces the tones; an invalid draft
                                // just shows the error state and leaves the tones unchanged.
                                ThemeTones.parse(hexDraft)?.let { c -> update(ThemeTones.generate(c)) }
                            },
                            Modifier.fillMaxWidth(),
                            isError = ThemeTones.parse(hexDraft) == null,
                            singleLine = true,
                        )
                        // The reset action appears only while at least one override is stored.
                        if (tones.secondaryStored || tones.accentStored) {
                            // Reset clears both stored flags but keeps the old values; from then
                            // on the display falls back to the scheme colors, as set up above.
                            Row(
                                Modifier.clickable { update(tones.copy(secondaryStored = false, accentStored = false)) },
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                ThemeControlGlyph("reset", accent, Modifier.size(16.dp))
                                Text("自动协调", color = accent, fontSize = 15.sp)
                            }
                        }
                    }
                    // Tapping the row toggles the appearance menu open and closed.
                    Row(
                        Modifier.fillMaxWidth().clickable { appearanceMenu = !appearanceMenu },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        ThemeControlGlyph("appearance", ink, Modifier.size(22.dp))
                        Text("外观", Modifier.weight(1f), color = ink, fontSize = 17.sp)
                        ThemeControlGlyph("chevrons", ink.copy(alpha = .4f), Modifier.size(10.dp, 16.dp))
                    }
                    if (appearanceMenu) {
                        // The index i is the appearance code sent to onAppearance: 0 follow
                        // system, 1 light, 2 dark, in label order.
                        listOf("跟随系统", "浅色", "深色").forEachIndexed { i, label ->
                            Row(
                                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                    .background(
                                        if (appearance == i) {
                                            // The 12% accent tint is composited over the surface
                                            // so the highlight is an opaque color, not a
                                            // translucent one.
                                            accent.copy(alpha = .12f).over(MaterialTheme.colorScheme.surface)
                                        } else {
                                            Color.Transparent
                                        },
                                    )
                                    .clickable {
                                        // The choice is reported first and the menu closes
                                        // afterwards; the check mark only moves once the caller
                                        // passes the new appearance back in.
                                        onAppearance(i)
                                        appearanceMenu = false
                                    }
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(label, Modifier.weight(1f), color = ink, fontSize = 16.sp)
                                if (appearance == i) ThemeControlGlyph("check", accent, Modifier.size(16.dp))
                            }
                        }
                    }
                }
            }
        }
    }
    // The sheet is composed next to the Column, not inside the list, and exists only while a tone
    // is being edited.
    if (isEditing) {
        // editingTone is known to be 0..2 here, so the index is in range.
        val toneTitle = listOf("主色", "辅色", "强调色")[editingTone]
        ThemeToneSheet(
            title = "调整$toneTitle",
            color = activeColor,
            onColor = { c ->
                when (editingTone) {
                    // A new primary rebuilds the whole tone set through generate; secondary and
                    // accent edits change one value and set its stored flag, so the display
                    // prefers it over the scheme color.
                    0 -> update(ThemeTones.generate(c))
                    1 -> update(tones.copy(secondary = c, secondaryStored = true))
                    else -> update(tones.copy(accent = c, accentStored = true))
                }
            },
            onDone = { editingTone = -1 },
        )
    }
}
/**
 * The opt-in is needed because ModalBottomSheet is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ThemeToneSheet(
    title: String,
    color: Color,
    onColor: (Color) -> Unit,
    onDone: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // skipPartiallyExpanded makes the sheet open straight to its full height, with no half-open
    // step.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // onDone is also the dismiss request, so a swipe or scrim tap closes the sheet just as Done
    // does; picked colors were already applied live, so closing never reverts them.
    ModalBottomSheet(
        onDone,
        sheetState = sheetState,
        containerColor = scheme.background,
        tonalElevation = 0.dp,
        dragHandle = null,
    ) {
        // The sheet content has a fixed height of 430dp; the picker scrolls inside it instead of
        // growing it.
        Column(
            Modifier.fillMaxWidth().height(430.dp)
                .background(Brush.verticalGradient(listOf(scheme.primary.copy(alpha = .06f), scheme.background)))
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A handle is drawn here by hand because the built-in dragHandle is turned off.
            Box(Modifier.size(42.dp, 5.dp).background(Color.Gray.copy(alpha = .2f), CircleShape))
            Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // weight(1f) gives the picker all height left between the title and the button, and
            // verticalScroll lets taller picker content scroll.
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            ) { PrecisionThemePicker(color, onColor) }
            Box(
                Modifier.fillMaxWidth().height(48.dp).clip(CircleShape)
                    .background(Brush.horizontalGradient(listOf(scheme.primary, scheme.secondary, scheme.tertiary)))
                    .clickable(onClick = onDone),
                contentAlignment = Alignment.Center,
            ) { Text("完成", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * Draws a small icon picked by kind, with every coordinate a fraction of the canvas size, so the
 * same glyph scales to any modifier size; an unknown kind draws nothing.
 */
@Composable
internal fun ThemeControlGlyph(kind: String, tint: Color, modifier: Modifier) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        // Strokes are 2dp converted to pixels with round caps and joins, so short segments end in
        // rounded dots.
        val stroke = Stroke(2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        when (kind) {
            "sliders" -> {
                // Each pair is (y, x): the row height and the knob center. For the first pair (y
                // .2, x .68), the left line runs .06 to .54, the knob spans .55 to .81 and the
                // right line runs .82 to .94, leaving a small gap on each side of the knob.
                listOf(0.2f to .68f, .5f to .3f, .8f to .62f).forEach { (y, x) ->
                    glyphPath(tint, stroke, w, h, .06f to y, (x - .14f) to y)
                    glyphPath(tint, stroke, w, h, (x + .14f) to y, .94f to y)
                    // A corner radius of h*.08 is half the knob's .16 height, which gives the knob
                    // fully rounded ends.
                    drawRoundRect(
                        tint, Offset((x - .13f) * w, (y - .08f) * h),
                        Size(.26f * w, .16f * h), CornerRadius(h * .08f), style = stroke,
                    )
                }
            }
            "down" -> glyphPath(tint, stroke, w, h, .12f to .35f, .5f to .65f, .88f to .35f)
            "check" -> glyphPath(tint, stroke, w, h, .1f to .53f, .39f to .83f, .91f to .13f)
            "reset" -> {
                // An open arc starts at the top (-90°) and sweeps 300° clockwise, leaving a 60°
                // gap between 210° and the top.
                drawArc(
                    tint,
                    -90f,
                    300f,
                    false,
                    Offset(w * .15f, h * .25f),
                    Size(w * .7f, h * .65f),
                    style = stroke,
                )
                // A chevron near the top, pointing left, forms the arrowhead at the end of the
                // arc's gap.
                glyphPath(tint, stroke, w, h, .55f to .06f, .35f to .23f, .55f to .39f)
            }
            "right" -> glyphPath(tint, stroke, w, h, .15f to .1f, .8f to .5f, .15f to .9f)
            "chevrons" -> {
                // The upper chevron points up and the lower one points down, stacked in one glyph.
                glyphPath(tint, stroke, w, h, .1f to .3f, .5f to .07f, .9f to .3f)
                glyphPath(tint, stroke, w, h, .1f to .7f, .5f to .93f, .9f to .7f)
            }
            "appearance" -> {
                // Outline circle with a radius of 43% of the smaller side, centered on the canvas.
                drawCircle(tint, size.minDimension * .43f, style = stroke)
                // Starts at the bottom (90°) and sweeps 180° with useCenter set and the default
                // fill, so the left half is a filled wedge.
                drawArc(tint, 90f, 180f, true, Offset(w * .07f, h * .07f), Size(w * .86f, h * .86f))
            }
        }
    }
}

/**
 * Builds an open polyline: the first point is a moveTo and each later point a lineTo, with
 * fractions scaled by width and height; the path is stroked, never closed or filled.
 */
private fun DrawScope.glyphPath(
    color: Color,
    stroke: Stroke,
    width: Float,
    height: Float,
    vararg points: Pair<Float, Float>,
) {
    val path = Path()
    // A single point gives only a moveTo, and no points gives an empty path.
    points.forEachIndexed { i, (x, y) ->
        if (i == 0) path.moveTo(x * width, y * height) else path.lineTo(x * width, y * height)
    }
    drawPath(path, color, style = stroke)
}

@Composable
internal fun PaletteGlyph(color: Color, modifier: Modifier) {
    // The oval is filled with the given color, but the dots below use a fixed color that does not
    // depend on the parameter.
    Canvas(modifier) {
        drawOval(color)
        // The dot radius is 7.5% of the smaller side, about 2.4dp at the 32dp size used in the
        // header.
        val dot = size.minDimension * .075f
        listOf(.25f to .34f, .49f to .23f, .73f to .37f, .32f to .62f).forEach { (x, y) ->
            drawCircle(Color(0xFF8B5CF6), dot, Offset(size.width * x, size.height * y))
        }
        // A larger circle with a radius of 15% of the width, placed at the lower right.
        drawCircle(Color(0xFF8B5CF6), size.width * .15f, Offset(size.width * .75f, size.height * .78f))
    }
}

/**
 * Same cut-to-seven-then-parse pattern as the screen's draft field; keyed on color, so an outside
 * change to the color replaces the text being edited.
 */
@Composable
private fun HexField(label: String, color: Color, onColor: (Color) -> Unit) {
    // The text is reset from color.hex() whenever the color key changes.
    var text by remember(color) { mutableStateOf(color.hex()) }
    val error = ThemeTones.parse(text) == null
    OutlinedTextField(
        text,
        {
            text = it.take(7)
            // onColor only fires for text that parses.
            ThemeTones.parse(text)?.let(onColor)
        },
        Modifier.fillMaxWidth(),
        label = { Text(label) },
        isError = error,
        singleLine = true,
    )
}

/**
 * Takes the color from its caller and reports changes through onColor. Brightness is read fresh
 * from color on every composition, while hue and saturation are also kept in saveable state,
 * because grays and black do not carry a usable hue or saturation of their own.
 */
@Composable
fun PrecisionThemePicker(color: Color, onColor: (Color) -> Unit) {
    // The tab index survives configuration changes: 0 wheel, 1 spectrum, 2 sliders.
    var tab by rememberSaveable { mutableIntStateOf(0) } // 0:色轮 1:光谱 2:滑块
    val hsv = FloatArray(3)
    // Converts the current color to HSV on each composition: hue 0..360, saturation and value
    // 0..1.
    android.graphics.Color.colorToHSV(color.toArgb(), hsv)
    var hue by rememberSaveable { mutableFloatStateOf(hsv[0]) }
    var sat by rememberSaveable { mutableFloatStateOf(hsv[1]) }
    // A color's hue is adopted only when it has saturation and brightness; for a gray such as
    // (0.5,0.5,0.5), saturation is 0 and the hue reads as 0, so the stored hue is kept and the
    // marker does not jump.
    if (hsv[1] > 0.001f && hsv[2] > 0.001f) hue = hsv[0]
    // For near-black colors saturation is not meaningful, so the stored saturation is kept.
    if (hsv[2] > 0.001f) sat = hsv[1]
    // The pointer detectors restart only when tab changes, so these State holders let their
    // lambdas read the latest callback, brightness and hue without restarting a gesture.
    val updateColor = rememberUpdatedState(onColor)
    val valueNow = rememberUpdatedState(hsv[2])
    val hueNow = rememberUpdatedState(hue)
    val scheme = MaterialTheme.colorScheme
    // Hue and saturation are stored before the color is sent, so the marker follows the finger
    // even when the result is a gray from which the hue cannot be read back.
    fun emit(h: Float, s: Float, v: Float) {
        hue = h; sat = s
        updateColor.value(Color(android.graphics.Color.HSVToColor(floatArrayOf(h, s, v))))
    }
    fun pick(scope: PointerInputScope, p: Offset) {
        // Tab 0 maps the position polar-wise on the wheel; any other tab maps it on the spectrum
        // rectangle, with x to hue and y to saturation (top 1, bottom 0), e.g. x 150 of 300 gives
        // hue 180 and y 39.5 of 158 gives saturation 0.75. The slider tab never installs pointer
        // input.
        if (tab == 0) {
            // The offset is measured from the center of the input area, which the modifier order
            // makes the same area as the drawn wheel.
            val cx = p.x - scope.size.width / 2f
            val cy = p.y - scope.size.height / 2f
            // Worked example on a 140px square: a touch at (140,70) gives cx 70 and cy 0, so hue 0
            // and saturation 70/140*2 = 1, while the center gives saturation 0. Adding 360 and
            // taking % 360 maps atan2's -180..180 to 0..360. Brightness is floored at .01 so the
            // next composition still accepts the new hue and saturation.
            emit((atan2(cy, cx) * 180f / PI.toFloat() + 360f) % 360f, (sqrt(cx * cx + cy * cy) / min(scope.size.width, scope.size.height).toFloat() * 2f).coerceIn(0f, 1f), valueNow.value.coerceAtLeast(.01f))
        } else emit((p.x / scope.size.width * 360f).coerceIn(0f, 359.99f), (1f - p.y / scope.size.height).coerceIn(0f, 1f), valueNow.value.coerceAtLeast(.01f))
    }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(scheme.surface)
            .border(1.dp, scheme.outlineVariant.copy(alpha = scheme.outlineVariant.alpha * .72f), RoundedCornerShape(18.dp))
            .padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Segmented control; the selected segment gets the surface color so it looks raised from
        // the tinted track.
        Row(
            Modifier.fillMaxWidth().height(32.dp).clip(CircleShape).background(scheme.onSurface.copy(alpha = .07f)).padding(2.dp),
        ) {
            listOf("色轮", "光谱", "滑块").forEachIndexed { i, label ->
                Box(
                    Modifier.weight(1f).fillMaxHeight().clip(CircleShape).background(if (tab == i) scheme.surface else Color.Transparent).clickable { tab = i },
                    contentAlignment = Alignment.Center,
                ) { Text(label, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
            }
        }
        // The minimum height keeps the picker area from collapsing to nothing when switching tabs.
        Column(Modifier.fillMaxWidth().heightIn(min = 190.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            if (tab < 2) {
                val lateral = tab == 0
                // The padding comes before pointerInput, so the input area and the drawing area
                // are both the inner 140dp square. The detectors are keyed on tab, and drag
                // changes are consumed as they are handled.
                Canvas(
                    (if (lateral) Modifier.size(156.dp).padding(8.dp) else Modifier.fillMaxWidth().height(158.dp).clip(RoundedCornerShape(18.dp)))
                        .pointerInput(tab) { detectTapGestures { pick(this, it) } }
                        .pointerInput(tab) { detectDragGestures(onDragStart = { pick(this, it) }, onDrag = { c, _ -> c.consume(); pick(this, c.position) }) },
                ) {
                    // Hue stop to brightness
                    val stops = listOf(
                        0f to .98f,
                        28.8f to .98f,
                        57.6f to .98f,
                        118.8f to .94f,
                        180f to .96f,
                        237.6f to .98f,
                        280.8f to .96f,
                        316.8f to .98f,
                        360f to .98f,
                    )
                    // Each stop is drawn at full saturation with its listed brightness, and the
                    // same colors feed both the sweep and the horizontal gradient.
                    val colors = stops.map { (h, v) ->
                        Color(
                            android.graphics.Color.HSVToColor(
                                floatArrayOf(
                                    h,
                                    1f,
                                    v,
                                ),
                            ),
                        )
                    }
                    // Each branch assigns marker exactly once, so it can stay a val.
                    val marker: Offset
                    if (lateral) {
                        val radius = size.minDimension / 2f
                        // The sweep gradient starts at 3 o'clock and runs clockwise, the same
                        // direction as the angle math in pick, so the hue under the finger matches
                        // the hue chosen.
                        drawCircle(Brush.sweepGradient(colors))
                        // Fades from white at the center to clear at the rim, matching saturation
                        // rising from 0 at the center to 1 at the edge.
                        drawCircle(Brush.radialGradient(listOf(Color.White, Color.Transparent), radius = radius))
                        // For hue 90, saturation 0.5 and a radius of 70px, the marker sits 35px
                        // straight below the center, because screen y points down.
                        val angle = hueNow.value * PI.toFloat() / 180f
                        marker = center + Offset(
                            cos(angle) * sat * radius,
                            sin(angle) * sat * radius,
                        )
                    } else {
                        // Hue runs left to right, and a white overlay fades in toward the bottom,
                        // matching the 1 - y/height saturation mapping in pick.
                        drawRect(Brush.horizontalGradient(colors))
                        drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color.White)))
                        // The inverse of pick's spectrum mapping, so the marker lands where the
                        // user last touched.
                        marker = Offset(
                            hueNow.value / 360f * size.width,
                            (1f - sat) * size.height,
                        )
                    }
                    if (lateral) {
                        // Outer highlight ring on the wheel only.
                        drawCircle(
                            Brush.linearGradient(
                                listOf(
                                    Color.White.copy(alpha = .7f),
                                    Color.White.copy(alpha = .16f),
                                ),
                            ),
                            style = Stroke(3.dp.toPx()),
                        )
                        // A thin inner ring 8dp inside the rim.
                        drawCircle(
                            Color.Black.copy(.08f),
                            size.minDimension / 2f - 8.dp.toPx(),
                            style = Stroke(1.dp.toPx()),
                        )
                    }
                    // The marker is filled with the actual current color, not one rebuilt from hue
                    // and saturation, then outlined in white so it shows on any hue.
                    drawCircle(color, 12.dp.toPx(), marker)
                    drawCircle(
                        Color.White,
                        12.dp.toPx(),
                        marker,
                        style = Stroke(4.dp.toPx()),
                    )
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    if (tab == 0) "拖动色轮选择色相与饱和度" else "横向选择色相，纵向调整浓度",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = scheme.onSurface.copy(alpha = .58f),
                )
            } else {
                // Channels in the 0..1 range; sliders edit the color directly in RGB, without
                // going through hue and saturation.
                val rgb = listOf(color.red, color.green, color.blue)
                val tints = listOf(Color(0xFFFF3B30), Color(0xFF34C759), Color(0xFF007AFF))
                listOf("R", "G", "B").forEachIndexed { i, label ->
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 42.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            label,
                            Modifier.width(22.dp),
                            color = tints[i],
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // Each change replaces only channel i and builds an opaque color, dropping
                        // any alpha; hue and saturation then resync through the recomposition
                        // guards above.
                        IosSlider(
                            value = rgb[i],
                            onValueChange = {
                                val next = rgb.toMutableList()
                                next[i] = it
                                onColor(Color(next[0], next[1], next[2]))
                            },
                            modifier = Modifier
                                .weight(1f)
                                .semantics {
                                    contentDescription = "$label 颜色通道，0至255"
                                },
                            steps = 254,
                            activeColor = tints[i],
                        )
                        // The readout rounds value*255, so 0.5 gives 127.5 and displays 128.
                        Text(
                            (rgb[i] * 255).roundToInt().toString(),
                            Modifier.width(34.dp),
                            color = scheme.onSurface.copy(alpha = .58f),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.End,
                        )
                    }
                }
                Row(
                    Modifier.fillMaxWidth().padding(top = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Preview swatch of the color the picker received.
                    Box(Modifier.size(40.dp).background(color, CircleShape))
                    Text(
                        color.hex(),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * Masks the alpha byte off the ARGB int and pads to six uppercase hex digits, so pure blue gives
 * "#0000FF" and pure red gives "#FF0000".
 */
internal fun Color.hex(): String =
    "#%06X".format(toArgb() and 0x00FFFFFF)
