/*
 * Renders the studio landing screen from a fixed snapshot of state and callbacks given at
 * construction, keeping no state of its own beyond the scroll position. The invoke extension reads
 * the available size from a BoxWithConstraints scope and picks a wide side-by-side layout or a
 * narrow stacked one, plus a ribbon height. It then places the hero section and the
 * recent-programs section. Every user action is forwarded to a callback, and the busy flag
 * disables most of them. Every field is a val, so showing changed values needs a new instance.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The nullable fields exampleProgress, exampleError and preparationError each switch an optional
 * card or state on when non-null. trashCount is only shown once libraryLoaded is true.
 */
internal class StudioLandingSurfaceContent(
    private val scheme: ColorScheme,
    private val processing: Boolean,
    private val onBack: () -> Unit,
    private val onLibrary: () -> Unit,
    private val busy: Boolean,
    private val onImportMusic: () -> Unit,
    private val artwork: ImageBitmap?,
    private val libraryLoaded: Boolean,
    private val programs: List<StudioProgram>,
    private val exampleProgress: Float?,
    private val exampleError: String?,
    private val onTrash: () -> Unit,
    private val onSamples: () -> Unit,
    private val onImportProgram: () -> Unit,
    private val preparationError: String?,
    private val onRetryPreparation: () -> Unit,
    private val onRetryExample: () -> Unit,
    private val onOpen: (StudioProgram) -> Unit,
    private val onRemove: (StudioProgram) -> Unit,
    private val trashCount: Int,
) {
    /**
     * Declared as an operator extension on BoxWithConstraintsScope, so the caller must supply both
     * this instance and that scope as receivers, for example with with(...). maxWidth and
     * maxHeight then describe the space the screen was given.
     */
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
            // Compact only affects the ribbon height, not which layout is chosen.
            val compact = maxHeight < 650.dp
            // Wide needs at least 800dp of width and landscape proportions, so a 900dp-wide window
            // that is taller than it is wide still gets the stacked layout.
            val wide = maxWidth >= 800.dp && maxWidth > maxHeight
            // Wide is checked first, so it wins over compact. A 1000x600dp window is both and gets
            // 200dp, a 400x600dp one gets 175dp, and a 400x900dp one gets 240dp.
            val ribbonHeight = if (wide) {
                200.dp
            } else if (compact) {
                175.dp
            } else {
                240.dp
            }
            Column {
                // The top bar sits outside the scrolling box, so it stays fixed while the content
                // below scrolls.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(scheme.surface.copy(alpha = 0.65f))
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The back button gets a fixed 40 by 44dp slot instead of the default icon
                    // button size.
                    IconButton(onBack, Modifier.size(40.dp, 44.dp)) { backIcon(scheme) }
                    // Weight 1f gives the heading all the width left between the two buttons,
                    // which pushes the library button to the end.
                    Text(
                        "\u592d\u5149\u7f16\u5149\u5668",
                        Modifier.weight(1f),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    TextButton(onLibrary, enabled = !busy) { libraryLabel() }
                }
                // The indeterminate bar appears under the top bar only while processing is true;
                // busy alone does not show it.
                if (processing) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                // Weight 1f gives this box the height left under the top bar and the optional
                // progress bar. That bounded height is what lets verticalScroll scroll the content
                // inside it.
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    // The wide layout puts the two sections side by side at equal weight. The row
                    // is capped at 1200dp and centred by the box's TopCenter alignment.
                    if (wide) {
                        // The two paddings add up to 24dp on every side plus 24dp more at the
                        // bottom, 48dp in total there.
                        Row(
                            Modifier
                                .widthIn(max = 1200.dp)
                                .fillMaxWidth()
                                .padding(24.dp)
                                .padding(bottom = 24.dp),
                            horizontalArrangement = Arrangement.spacedBy(32.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            hero(ribbonHeight, busy, onImportMusic, scheme, artwork, Modifier.weight(1f))
                            // Takes the same arguments as the narrow branch; only the modifier
                            // differs, so each section gets half the row width minus the 32dp gap.
                            recent(
                                libraryLoaded,
                                programs,
                                exampleProgress,
                                exampleError,
                                onTrash,
                                busy,
                                onSamples,
                                onImportProgram,
                                preparationError,
                                scheme,
                                onRetryPreparation,
                                onRetryExample,
                                onOpen,
                                onRemove,
                                trashCount,
                                Modifier.weight(1f),
                            )
                        }
                    } else {
                        // The narrow layout stacks the sections in a column capped at 600dp. On a
                        // 700dp-wide window the content stays a centred 600dp strip.
                        Column(
                            Modifier
                                .widthIn(max = 600.dp)
                                .fillMaxWidth()
                                .padding(24.dp)
                                .padding(bottom = 24.dp),
                            verticalArrangement = Arrangement.spacedBy(22.dp),
                        ) {
                            hero(ribbonHeight, busy, onImportMusic, scheme, artwork, Modifier.fillMaxWidth())
                            recent(
                                libraryLoaded,
                                programs,
                                exampleProgress,
                                exampleError,
                                onTrash,
                                busy,
                                onSamples,
                                onImportProgram,
                                preparationError,
                                scheme,
                                onRetryPreparation,
                                onRetryExample,
                                onOpen,
                                onRemove,
                                trashCount,
                                Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
            }
    }

    /**
     * Takes its values as parameters instead of reading the fields; both call sites pass the
     * fields through unchanged.
     */
    @Composable
    private fun hero(
        ribbonHeight: Dp,
        busy: Boolean,
        onImportMusic: () -> Unit,
        scheme: ColorScheme,
        artwork: ImageBitmap?,
        modifier: Modifier,
    ) {
        // Stacks heading text, the artwork ribbon, the primary import action and a hint line, 22dp
        // apart.
        Column(modifier, verticalArrangement = Arrangement.spacedBy(22.dp)) {
            Column(Modifier.padding(top = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("\u8ba9\u97f3\u4e50\uff0c\u53d8\u6210\u5149", fontSize = 30.sp, fontWeight = FontWeight.Bold)
                Text(
                    "\u5bfc\u5165\u97f3\u4e50\u6216\u5f55\u5c4f\uff0c\u81ea\u52a8\u7f16\u6392\u6574\u9996\u706f\u5149",
                    color = scheme.onSurfaceVariant,
                    fontSize = 15.sp,
                )
            }
            // Artwork ribbon, clipped to its slot.
            BoxWithConstraints(Modifier.fillMaxWidth().height(ribbonHeight).clipToBounds()) {
                // Runs inside its own BoxWithConstraints, so heroArtwork sees the ribbon slot's
                // constraints as well as the explicit ribbonHeight.
                heroArtwork(scheme, ribbonHeight, artwork)
            }
            // Disabled while busy; a tap calls onImportMusic.
            StudioPrimaryAction("\u5bfc\u5165\u97f3\u4e50\u6216\u5f55\u5c4f", "upload", !busy, onImportMusic)
            // Centred under the action, while the column's other children align to the start.
            Text(
                "\u652f\u6301\u97f3\u9891\u6587\u4ef6\u4e0e\u76f8\u518c\u5f55\u5c4f",
                Modifier.align(Alignment.CenterHorizontally),
                color = scheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
        }
    }

    /**
     * Shows, in order: the library status, the optional example cards, up to three saved programs
     * and the trash button.
     */
    @Composable
    private fun recent(
        libraryLoaded: Boolean,
        programs: List<StudioProgram>,
        exampleProgress: Float?,
        exampleError: String?,
        onTrash: () -> Unit,
        busy: Boolean,
        onSamples: () -> Unit,
        onImportProgram: () -> Unit,
        preparationError: String?,
        scheme: ColorScheme,
        onRetryPreparation: () -> Unit,
        onRetryExample: () -> Unit,
        onOpen: (StudioProgram) -> Unit,
        onRemove: (StudioProgram) -> Unit,
        trashCount: Int,
        modifier: Modifier,
    ) {
        Column(modifier, verticalArrangement = Arrangement.spacedBy(22.dp)) {
            Row(
                Modifier.fillMaxWidth().padding(top = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "\u6700\u8fd1\u7684\u8282\u76ee",
                    Modifier.weight(1f),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Horizontal content padding is cut to 5dp on both header buttons, keeping them
                // narrow beside the weighted heading.
                TextButton(
                    onSamples,
                    enabled = !busy,
                    contentPadding = PaddingValues(horizontal = 5.dp),
                ) { samplesLabel() }
                TextButton(
                    onImportProgram,
                    enabled = !busy,
                    contentPadding = PaddingValues(horizontal = 5.dp),
                ) { importProgramLabel() }
            }
            // Library state picks at most one status card. Not loaded gives a preparing or
            // unavailable card, loaded and empty gives a first-run card, and loaded with programs
            // gives none.
            if (!libraryLoaded) {
                StudioCard {
                    // The title switches on preparationError alone: null selects one fixed text,
                    // non-null the other.
                    Text(
                        if (preparationError == null) "\u8282\u76ee\u5e93\u51c6\u5907\u4e2d" else "\u8282\u76ee\u5e93\u6682\u4e0d\u53ef\u7528",
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The body shows the error message itself when there is one, otherwise a fixed
                    // line.
                    Text(
                        preparationError
                            ?: "\u5df2\u4fdd\u5b58\u7684\u8282\u76ee\u4f1a\u5728\u51c6\u5907\u5b8c\u6210\u540e\u663e\u793a\u3002",
                        color = scheme.onSurfaceVariant, fontSize = 13.sp,
                    )
                    // Retry is offered only when there is an error. It has no enabled flag, so it
                    // stays active while busy.
                    if (preparationError != null) {
                        TextButton(
                            onRetryPreparation,
                        ) { retryPreparationLabel() }
                    }
                }
            } else if (programs.isEmpty()) {
                // Reached only after loading, so an empty list while the library is still
                // preparing never shows this card.
                StudioCard {
                    Text(
                        "\u4f60\u7684\u7b2c\u4e00\u573a\u5149\uff0c\u4ece\u4e00\u9996\u6b4c\u5f00\u59cb",
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        "\u9009\u62e9\u97f3\u4e50\u540e\u5c31\u4f1a\u81ea\u52a8\u751f\u6210\uff0c\u65e0\u9700\u5148\u8bbe\u7f6e\u53c2\u6570\u3002",
                        color = scheme.onSurfaceVariant, fontSize = 13.sp,
                    )
                }
            }
            // Independent of the library state: while exampleProgress is non-null, a card with a
            // determinate bar is shown.
            exampleProgress?.let { progress ->
                StudioCard {
                    // The percentage truncates: 0.456 gives 45%, and 1 gives 100%.
                    Text(
                        "\u6b63\u5728\u51c6\u5907\u5185\u7f6e\u793a\u4f8b \u00b7 ${(progress * 100).toInt()}%",
                        fontSize = 13.sp,
                    )
                    LinearProgressIndicator({ progress }, Modifier.fillMaxWidth())
                    Text(
                        "\u5df2\u6709\u8282\u76ee\u548c\u5bfc\u5165\u529f\u80fd\u53ef\u7ee7\u7eed\u4f7f\u7528\u3002",
                        color = scheme.onSurfaceVariant, fontSize = 12.sp,
                    )
                }
            }
            // Independent of exampleProgress, so both example cards show together if both values
            // are non-null.
            exampleError?.let {
                StudioCard {
                    Text("\u5185\u7f6e\u793a\u4f8b\u6682\u672a\u5c31\u7eea", fontSize = 13.sp)
                    Text(it, color = scheme.onSurfaceVariant, fontSize = 12.sp)
                    TextButton(
                        onRetryExample,
                    ) { retryExampleLabel() }
                }
            }
            // Only the first three programs in the given order are listed. This check ignores
            // libraryLoaded, so a non-empty list renders even before loading finishes.
            programs.take(3).forEach { program ->
                Surface(shape = RoundedCornerShape(22.dp), color = scheme.surface.copy(alpha = 0.8f)) {
                    // The delete button sits outside the clickable inner row, so tapping it never
                    // also opens the program.
                    Row(
                        Modifier.fillMaxWidth().padding(end = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // clickable comes before padding, so the tap target and its ripple also
                        // cover the 14dp padding. Disabled while busy.
                        Row(
                            Modifier
                                .weight(1f)
                                .clickable(enabled = !busy) { onOpen(program) }
                                .padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                        ) {
                            // clip is applied before background, so the gradient is drawn inside
                            // the 16dp rounded corners.
                            Box(
                                Modifier
                                    .size(58.dp)
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(
                                        Brush.linearGradient(
                                            listOf(scheme.primary, scheme.primary.copy(alpha = .72f)),
                                        ),
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Draws the same five white bars for every program; nothing here
                                // reads the program.
                                Canvas(Modifier.size(28.dp)) {
                                    // Bar x positions are width times (index+1)/6. On a 28dp
                                    // canvas the bars land at about 4.7, 9.3, 14, 18.7 and 23.3dp.
                                    listOf(.35f, .7f, 1f, .6f, .3f).forEachIndexed { index, level ->
                                        val x = size.width * (index + 1) / 6
                                        // Each bar is centred vertically, and level scales it
                                        // against the full height. Level 0.35 on 28dp gives a
                                        // half-height of 4.9dp, spanning 9.1 to 18.9dp, while
                                        // level 1 spans the whole height.
                                        val halfHeight = size.height * level / 2
                                        drawLine(
                                            Color.White,
                                            Offset(x, size.height / 2 - halfHeight),
                                            Offset(x, size.height / 2 + halfHeight),
                                            2.dp.toPx(),
                                            StrokeCap.Round,
                                        )
                                    }
                                }
                            }
                            Column(
                                Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                // maxLines 1 keeps a long title from making the row taller.
                                Text(
                                    program.title,
                                    fontSize = 17.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1,
                                )
                                // Minutes are not wrapped at 60, and seconds are truncated: 125000
                                // ms gives 02:05, and 3725000 ms gives 62:05.
                                Text(
                                    "\u5df2\u4fdd\u5b58\u5230\u672c\u673a \u00b7 %02d:%02d".format(
                                        program.durationMs / 60000,
                                        program.durationMs / 1000 % 60,
                                    ),
                                    color = scheme.onSurfaceVariant,
                                    fontSize = 13.sp,
                                )
                            }
                            StudioSymbol("next", scheme.onSurfaceVariant, Modifier.size(14.dp))
                        }
                        // A fixed 44dp touch size, disabled while busy.
                        IconButton(
                            onClick = { onRemove(program) },
                            Modifier.size(44.dp).semantics {
                                // The accessibility description interpolates the program title, so
                                // each row's delete button is announced differently.
                                contentDescription = "\u5220\u9664${program.title}\uff0c\u79fb\u5165\u56de\u6536\u7ad9"
                            },
                            enabled = !busy,
                        ) { deleteIcon(scheme) }
                    }
                }
            }
            TextButton(onTrash, enabled = !busy) {
                // Before the library is loaded the label carries no count, so trashCount is not
                // shown then.
                Text(
                    if (libraryLoaded) "\u56de\u6536\u7ad9\uff08$trashCount\uff09" else "\u56de\u6536\u7ad9",
                    fontSize = 13.sp,
                )
            }
        }
    }
}
