/*
 * Shared Compose pieces for the studio's editing sheets: a tall modal bottom-sheet frame,
 * captioned form sections with borderless row fields, a gradient save button, and cards with
 * outlined text fields. StudioSheetFrame stacks, top to bottom, a header, optional topControls,
 * the caller's content in a weighted body column, and an optional footer. Each piece reads
 * MaterialTheme.colorScheme when composed and shares no other state. The frame keeps the only
 * sheet state, and every close path it offers goes to the caller's onClose.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.R

/**
 * Shows the sheet and calls onClose on dismissal and from the header's Cancel or × control. Those
 * buttons call onClose directly and never animate sheetState, so taking the sheet away is left to
 * the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudioSheetFrame(
    title: String,
    onClose: () -> Unit,
    footer: @Composable (() -> Unit)? = null,
    inlineHeader: Boolean = false,
    topControls: @Composable (() -> Unit)? = null,
    contentSpacing: Dp = 24.dp,
    scrollable: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Darkness is judged from the background's luminance, not the system setting. For example, a
    // background of luminance 0.2 gives isDark = true, which picks the darker container colour and
    // the fainter header-button fill and border.
    val isDark = colors.background.luminance() < 0.5f
    // With the partial stop skipped, the sheet opens straight to full expansion, and dragging it
    // down dismisses it instead of halving it.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = sheetState,
        containerColor = if (isDark) Color(0xFF0E0A16) else Color(0xFFFAF8FD),
        tonalElevation = 0.dp,
    ) {
        // The 0.94 height fraction gives the weighted body a fixed region to fill however little
        // content there is. imePadding shrinks the column by the keyboard height so the footer
        // stays above the keyboard.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.94f)
                .imePadding()
                .background(
                    Brush.linearGradient(
                        listOf(
                            colors.primary.copy(alpha = 0.03f),
                            colors.primary.copy(alpha = 0.10f),
                            colors.primary.copy(alpha = 0.035f),
                        ),
                    ),
                ),
        ) {
            // The inline header is a compact 44dp bar with a centred title and a text Cancel on
            // the left. The other header has a larger left-aligned title and a round × button on
            // the right.
            if (inlineHeader) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .padding(horizontal = 20.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The title is centred in the full bar width, independent of how wide the
                    // Cancel button is.
                    Text(
                        text = title,
                        modifier = Modifier.align(Alignment.Center),
                        color = colors.onSurface,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    TextButton(
                        onClick = onClose,
                        modifier = Modifier.align(Alignment.CenterStart),
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        Text(
                            text = stringResource(R.string.action_cancel),
                            color = colors.primary,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, end = 20.dp, top = 20.dp, bottom = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight gives the title all the width left after the fixed 38dp button,
                    // which keeps the button pinned to the right edge.
                    Text(
                        text = title,
                        modifier = Modifier.weight(1f),
                        color = colors.onSurface,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .clip(CircleShape)
                            .background(colors.surface.copy(alpha = if (isDark) 0.07f else 0.72f))
                            .border(
                                1.dp,
                                Color.White.copy(alpha = if (isDark) 0.10f else 0.85f),
                                CircleShape,
                            )
                            .clickable(onClick = onClose)
                            .semantics { contentDescription = "关闭" },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "×",
                            color = colors.onSurface,
                            fontSize = 24.sp,
                        )
                    }
                }
            }
            // topControls sit outside the body column, so they stay put while the content scrolls.
            topControls?.invoke()
            // The weight makes the body take the height left after the header, topControls and
            // footer, which keeps the footer at the bottom. Scrolling is applied before padding,
            // so the padding scrolls with the content. Inside verticalScroll the content's height
            // is unbounded, so children that use weight or fill the height only work with
            // scrollable = false.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(contentSpacing),
            ) {
                content()
            }
            // The footer lies outside the scrolling body on a 0.60-alpha surface backing, so it
            // stays visible at any scroll position.
            footer?.let {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colors.surface.copy(alpha = 0.60f))
                        .padding(20.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    it()
                }
            }
        }
    }
}

/**
 * Shows a faded caption above a rounded translucent panel whose rows are 6dp apart. The caption's
 * 16dp horizontal padding matches the panel's inner padding, so its text lines up with the rows.
 */
@Composable
fun StudioFormSection(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Column(
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Text(
            text = title,
            modifier = Modifier.padding(horizontal = 16.dp),
            color = colors.onSurface.copy(alpha = 0.60f),
            fontSize = 13.sp,
        )
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = colors.surface.copy(alpha = 0.72f),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                content()
            }
        }
    }
}

/**
 * A borderless form row. With a label, the label sits left and the input is right-aligned in the
 * space left over. Without one, the input is left-aligned across the row. invalid recolours the
 * label, the text and the placeholder with the error colour. multiline only switches off
 * singleLine.
 */
@Composable
fun StudioFormField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    multiline: Boolean = false,
    label: String? = null,
    invalid: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    val textColor = if (invalid) colors.error else colors.onSurface
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (label != null) {
            Text(
                text = label,
                color = textColor,
                fontSize = 17.sp,
            )
        }
        // The weight lets the input take whatever width the label leaves.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 8.dp),
            textStyle = TextStyle(
                color = textColor,
                fontSize = 17.sp,
                textAlign = if (label == null) TextAlign.Start else TextAlign.End,
            ),
            singleLine = !multiline,
            cursorBrush = SolidColor(colors.primary),
            decorationBox = { inner ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = if (label == null) Alignment.CenterStart else Alignment.CenterEnd,
                ) {
                    // The placeholder shows only while value is empty and is drawn before inner,
                    // so the cursor paints over it. It shares the box's alignment, so it is
                    // right-aligned when a label is present. Its 0.36 alpha comes from textColor,
                    // so an invalid empty field shows a faded error colour.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            color = textColor.copy(alpha = 0.36f),
                            fontSize = 17.sp,
                        )
                    }
                    inner()
                }
            },
        )
    }
}

/**
 * A full-width gradient pill at least 54dp tall. When enabled is false, clickable ignores taps and
 * only the label fades to 40% white; the gradient stays the same.
 */
@Composable
fun StudioSheetSave(
    title: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(
                Brush.verticalGradient(
                    listOf(
                        colors.primary,
                        colors.primary.copy(alpha = 0.87f),
                    ),
                ),
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = title,
            color = Color.White.copy(alpha = if (enabled) 1f else 0.40f),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** The studio's card: a translucent rounded surface that stacks its content 10dp apart. */
@Composable
fun StudioCard(content: @Composable ColumnScope.() -> Unit) {
    val colors = MaterialTheme.colorScheme
    Surface(
        shape = RoundedCornerShape(24.dp),
        color = colors.surface.copy(alpha = 0.72f),
        border = BorderStroke(1.dp, colors.surface.copy(alpha = 0.85f)),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content,
        )
    }
}

/** A text field of a studio card with its placeholder and an optional trailing note (such as a counter). */
@Composable
fun StudioTextField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    maxLines: Int = 1,
    trailing: (@Composable () -> Unit)? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder) },
        trailingIcon = trailing,
        singleLine = maxLines == 1,
        maxLines = maxLines,
        shape = RoundedCornerShape(14.dp),
    )
}

/** A labelled number field of a studio panel (seconds), red while [error]. */
@Composable
fun StudioField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    error: Boolean = false,
    modifier: Modifier = Modifier,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        isError = error,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        shape = RoundedCornerShape(12.dp),
    )
}
