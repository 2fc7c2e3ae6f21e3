/*
 * Renders the form for adding a custom light color. It shows a wrapping preset row, a name field
 * limited to 8 characters, a precision color picker, a swatch with a hex field, and cancel and
 * save buttons. All draft values live in MutableState objects owned by the caller, so every edit
 * is written straight back into the caller's state, which drives recomposition. The picker and the
 * hex field keep draftArgb and draftHex in step in both directions. Validity comes from the
 * precomputed `parsed` color the caller passes in, which sets the hex error text, the save
 * button's enabled state and the saved hex string.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnefen.lightcontrol.ui.screens.settings.PrecisionThemePicker
import com.belnefen.lightcontrol.ui.screens.settings.ThemeTones

/**
 * Holds no state of its own; each field is a reference supplied by the caller and read or written
 * during composition. keyboard may be null, in which case every hide call is skipped through a
 * safe call. onSave receives the draft name and a colour string in "#RRGGBB" form.
 */
@OptIn(ExperimentalFoundationApi::class)
internal class LightCustomColorAddOverlayContent(
    private val scheme: ColorScheme,
    private val keyboard: SoftwareKeyboardController?,
    private val draftName: MutableState<String>,
    private val draftArgb: MutableIntState,
    private val draftHex: MutableState<String>,
    private val hexVisibility: BringIntoViewRequester,
    private val parsed: Color?,
    private val hexFocused: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val onSave: (String, String) -> Unit,
) {
    /**
     * Called like a function inside the caller's card column; each recomposition rereads the
     * current values of the draft states.
     */
    @OptIn(ExperimentalLayoutApi::class, ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // The background gradient runs from the scheme background through a faint 8% primary tint
        // and back to the background.
        Column(
            Modifier
                .background(
                    Brush.linearGradient(
                        listOf(
                            scheme.background,
                            scheme.primary.copy(alpha = 0.08f),
                            scheme.background,
                        ),
                    ),
                )
                .padding(horizontal = 18.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .size(width = 42.dp, height = 5.dp)
                    .background(scheme.onSurface.copy(alpha = 0.16f), CircleShape),
            )
            // weight(1f, fill = false) lets this column take only the height it needs but shrink
            // when space runs short. Its contents then scroll while the button row below stays on
            // screen.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // LightCustomColorPresets(scheme) supplies the FlowRow's content lambda. Items
                // wrap onto new lines, centered, with 4dp gaps across and 2dp between lines.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    content = LightCustomColorPresets(scheme),
                )
                // onValueChange keeps only the first 8 characters, so a pasted 10-character name
                // is stored as its first 8. take counts UTF-16 chars, so a character outside the
                // Basic Multilingual Plane uses two of the eight.
                OutlinedTextField(
                    value = draftName.value,
                    onValueChange = { draftName.value = it.take(8) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { contentDescription = "颜色名称，最多8字" },
                    textStyle = LocalTextStyle.current.copy(
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                    placeholder = { Text("例如：柔和白光", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { keyboard?.hide() }),
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        unfocusedContainerColor = scheme.surface.copy(alpha = 0.7f),
                        focusedContainerColor = scheme.surface.copy(alpha = 0.7f),
                        focusedBorderColor = scheme.primary.copy(alpha = 0.48f),
                        unfocusedBorderColor = scheme.outlineVariant,
                    ),
                )
                // onColor writes both states so the hex field follows the picker. The 0xFFFFFF
                // mask keeps only RGB, so ARGB 0x80FF8800 becomes 0xFF8800 and then "#FF8800".
                // %06X zero-pads, so 0x0000FF becomes "#0000FF" rather than "#FF".
                PrecisionThemePicker(
                    color = Color(draftArgb.intValue),
                    onColor = { color ->
                        draftArgb.intValue = color.toArgb()
                        draftHex.value = String.format("#%06X", color.toArgb() and 0xFFFFFF)
                    },
                )
                // Registering hexVisibility lets code holding the same requester scroll this
                // swatch-and-hex row into view. hexFocused, set below, tells the caller when the
                // hex field has focus.
                Row(
                    modifier = Modifier.bringIntoViewRequester(hexVisibility),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .size(72.dp)
                            .clip(CircleShape)
                            .background(Color(draftArgb.intValue))
                            .border(2.dp, scheme.surface, CircleShape),
                    )
                    // Input is cut to 32 characters and then parsed with ThemeTones.parse. Only a
                    // non-null result updates draftArgb, so while the text is incomplete the
                    // swatch and picker keep the last valid color. The error flag and helper text
                    // follow the passed-in `parsed`, not this local parse result.
                    OutlinedTextField(
                        value = draftHex.value,
                        onValueChange = { next ->
                            draftHex.value = next.take(32)
                            ThemeTones.parse(draftHex.value)?.let { draftArgb.intValue = it.toArgb() }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .onFocusChanged { hexFocused.value = it.isFocused }
                            .semantics { contentDescription = "HEX颜色值" },
                        textStyle = LocalTextStyle.current.copy(
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                        supportingText = if (parsed == null) {
                            { Text("输入#RRGGBB或#RRGGBBAA") }
                        } else {
                            // A null supportingText removes the helper line entirely when the
                            // color is valid.
                            null
                        },
                        isError = parsed == null,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Ascii,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(onDone = { keyboard?.hide() }),
                        singleLine = true,
                        shape = RoundedCornerShape(16.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            unfocusedContainerColor = scheme.surface.copy(alpha = 0.7f),
                            focusedContainerColor = scheme.surface.copy(alpha = 0.7f),
                            focusedBorderColor = scheme.primary,
                            unfocusedBorderColor = scheme.primary.copy(alpha = 0.38f),
                        ),
                    )
                }
            }
            // The two buttons each take weight 1f, so they split the width equally, and each has a
            // minimum height of 48dp.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The click handler comes from HideKeyboardAndDismiss, so cancel always hides the
                // keyboard before dismissing.
                Button(
                    onClick = HideKeyboardAndDismiss(keyboard, onDismiss),
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp),
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = scheme.surface.copy(alpha = 0.8f),
                        contentColor = scheme.onSurface,
                    ),
                ) { Text("取消", maxLines = 1, overflow = TextOverflow.Ellipsis) }
                // clip comes before background, so the primary-secondary-tertiary gradient is cut
                // to the circle. A transparent container color lets that gradient show through.
                // The null check in onClick repeats the enabled condition and also lets `parsed`
                // be smart-cast to non-null.
                Button(
                    onClick = {
                        if (parsed != null) {
                            // The keyboard is hidden before handing off to onSave, matching the
                            // cancel path.
                            keyboard?.hide()
                            // Saved as #RRGGBB; the alpha channel is dropped.
                            onSave(draftName.value, String.format("#%06X", parsed.toArgb() and 0xFFFFFF))
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .clip(CircleShape)
                        .background(Brush.horizontalGradient(listOf(scheme.primary, scheme.secondary, scheme.tertiary))),
                    enabled = parsed != null,
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Transparent,
                        contentColor = Color.White,
                    ),
                ) { Text("＋保存到浮窗", maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
        }
    }
}

/**
 * Builds the cancel handler, which hides the keyboard first and then calls onDismiss. onDismiss is
 * noinline because it is captured in the returned lambda rather than called at the inline site.
 */
private inline fun HideKeyboardAndDismiss(keyboard: SoftwareKeyboardController?, noinline onDismiss: () -> Unit): () -> Unit = {
    keyboard?.hide()
    onDismiss()
}
