package com.belnefen.lightcontrol.ui.screens.settings

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnefen.lightcontrol.AppGradientBackground

/**
 * The caller owns colorArgb and hex and keeps them in sync. color is what the swatch shows and the
 * fallback passed to the confirm step, so it should track colorArgb.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalFoundationApi::class)
@Composable
internal fun SharedColorPickerSheet(
    title: String,
    confirmTitle: String,
    color: Color,
    colorArgb: MutableIntState,
    hex: MutableState<String>,
    errorMessage: String?,
    onCancel: () -> Unit,
    onConfirm: (Color) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val outerScroll = rememberScrollState()
    val editorScroll = rememberScrollState()
    val focus = LocalFocusManager.current
    val density = LocalDensity.current
    val hexRegion = remember { BringIntoViewRequester() }
    val hexFocused = remember { mutableStateOf(false) }
    // This is recomputed from the text on every recomposition. It drives the field border, the
    // format hint, and whether the confirm button is enabled and dimmed.
    val validHex = ThemeTones.parse(hex.value) != null
    val imeVisible = WindowInsets.isImeVisible

    // This is keyed on both values, so it reruns when the keyboard opens while the field is
    // focused or when focus arrives with the keyboard already up. It scrolls the hex block clear
    // of the keyboard.
    LaunchedEffect(imeVisible, hexFocused.value) {
        if (imeVisible && hexFocused.value) {
            hexRegion.bringIntoView()
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Scroll the whole sheet on short screens, with the keyboard open or with large fonts
        val shortScreen = maxHeight < 420.dp || imeVisible || density.fontScale > 1.3f
        // The background is treated as dark when its luminance is below 0.5.
        AppGradientBackground(scheme.background.luminance() < 0.5f)

        Column(
            Modifier
                .fillMaxSize()
                .imePadding()
                .then(if (shortScreen) Modifier.verticalScroll(outerScroll) else Modifier)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                title,
                color = scheme.onSurface,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )

            // On tall screens only this editor scrolls and fills the leftover height, keeping the
            // title and buttons pinned. On short screens the outer column scrolls instead, and a
            // nested vertical scroll there would be measured with infinite height, so both the
            // weight and the inner scroll are dropped.
            Column(
                Modifier
                    .then(if (shortScreen) Modifier else Modifier.weight(1f).verticalScroll(editorScroll))
                    .fillMaxWidth()
                    .padding(vertical = 2.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                PrecisionThemePicker(
                    color,
                    remember(colorArgb, hex) {
                        { picked: Color ->
                            colorArgb.intValue = picked.toArgb()
                            // Masking drops alpha so the text is always six digits. For example,
                            // opaque red 0xFFFF0000 becomes "#FF0000", while the unmasked negative
                            // Int would format as "FFFF0000".
                            hex.value = "#%06X".format(picked.toArgb() and 0xFFFFFF)
                        }
                    },
                )
                // The requester covers the whole block, so the swatch, the field and any error
                // lines are brought into view together.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .bringIntoViewRequester(hexRegion),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            Modifier
                                .size(74.dp)
                                .background(color, CircleShape)
                                .border(3.dp, Color.White.copy(alpha = 0.82f), CircleShape)
                        )
                        // Input is capped at 7 characters, room for "#RRGGBB". colorArgb changes
                        // only when the text parses, so while the text is invalid the last valid
                        // color is kept.
                        BasicTextField(
                            value = hex.value,
                            onValueChange = { next ->
                                hex.value = next.take(7)
                                ThemeTones.parse(hex.value)?.let { parsed -> colorArgb.intValue = parsed.toArgb() }
                            },
                            Modifier
                                .weight(1f)
                                .heightIn(min = 48.dp)
                                .clip(RoundedCornerShape(16.dp))
                                .background(scheme.surface.copy(alpha = 0.70f))
                                .border(
                                    1.4.dp,
                                    if (validHex) scheme.primary.copy(alpha = 0.42f) else scheme.error,
                                    RoundedCornerShape(16.dp),
                                )
                                .padding(horizontal = 14.dp, vertical = 10.dp)
                                .onFocusChanged { hexFocused.value = it.isFocused }
                                .semantics { contentDescription = "十六进制颜色" },
                            textStyle = TextStyle(
                                color = scheme.onSurface,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                            ),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Ascii,
                                imeAction = ImeAction.Done,
                            ),
                            keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
                            singleLine = true,
                            cursorBrush = SolidColor(scheme.primary),
                            decorationBox = { innerTextField -> innerTextField() },
                        )
                    }
                    // This hint covers only malformed text. The caller's errorMessage is shown
                    // separately below and is ignored when blank.
                    if (!validHex) {
                        Text(
                            "请输入六位十六进制颜色",
                            color = scheme.error,
                            fontSize = 12.sp,
                        )
                    }
                    errorMessage?.takeIf { it.isNotBlank() }?.let {
                        Text(
                            it,
                            color = scheme.error,
                            fontSize = 13.sp,
                        )
                    }
                }
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .clip(CircleShape)
                        .background(scheme.surface.copy(alpha = 0.70f))
                        .clickable(onClick = onCancel)
                        .padding(horizontal = 10.dp, vertical = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("取消", color = scheme.primary, fontSize = 17.sp)
                }
                // Even while enabled, onConfirm is called only when sharedPickerConfirmationColor
                // returns a non-null color.
                Box(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .clip(CircleShape)
                        .background(
                            Brush.horizontalGradient(
                                listOf(scheme.primary, scheme.secondary, scheme.tertiary).map {
                                    // The gradient is dimmed to match the disabled click state
                                    // while the hex is invalid.
                                    it.copy(alpha = if (validHex) 1f else 0.35f)
                                }
                            )
                        )
                        .clickable(
                            enabled = validHex,
                            onClick = {
                                sharedPickerConfirmationColor(hex.value, color)?.let(onConfirm)
                            },
                        )
                        .padding(horizontal = 10.dp, vertical = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        confirmTitle,
                        color = Color.White,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
