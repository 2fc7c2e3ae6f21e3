package com.belnefen.lightcontrol.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * 色号文本与当前颜色的 RGB 一致时返回当前颜色，否则（或色号无法解析时）返回 null。
 */
internal fun sharedPickerConfirmationColor(hex: String, currentColor: Color): Color? {
    // Text that cannot be parsed yields null, which disables the confirm button.
    val parsed = ThemeTones.parse(hex) ?: return null
    // Only the RGB bits are compared, so alpha is ignored. The returned value is currentColor, not
    // the parsed one, so its alpha survives. For example, currentColor 0x80FF0000 with hex
    // "#FF0000" returns the half-transparent red.
    return currentColor.takeIf {
        (it.toArgb() and 0x00FFFFFF) == (parsed.toArgb() and 0x00FFFFFF)
    }
}

@Composable
fun SharedColorPickerSheet(
    title: String,
    initialColor: Color,
    confirmTitle: String = "使用此颜色",
    onCancel: () -> Unit,
    onConfirm: (Color) -> Unit,
) {
    // The same sheet with no error message shown.
    SharedColorPickerSheet(
        title = title,
        initialColor = initialColor,
        confirmTitle = confirmTitle,
        onCancel = onCancel,
        onConfirm = onConfirm,
        errorMessage = null,
    )
}

/**
 * 带取色器和 HEX 色号编辑的底部弹出取色器。
 *
 * [errorMessage] 不为空时显示在确认按钮上方。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SharedColorPickerSheet(
    title: String,
    initialColor: Color,
    confirmTitle: String = "使用此颜色",
    onCancel: () -> Unit,
    onConfirm: (Color) -> Unit,
    errorMessage: String? = null,
) {
    // Keyed on the initial ARGB, so passing a different initialColor resets the edit. The same
    // initialColor keeps the edit across configuration changes.
    var colorArgb by rememberSaveable(initialColor.toArgb()) {
        mutableIntStateOf(initialColor.toArgb())
    }
    val selectedColor = Color(colorArgb)
    var hexText by rememberSaveable(initialColor.toArgb()) {
        // The mask drops alpha, so the field shows six hex digits only. For example, 0xFF3366CC
        // becomes "#3366CC".
        mutableStateOf(String.format("#%06X", initialColor.toArgb() and 0x00FFFFFF))
    }
    val colors = MaterialTheme.colorScheme
    val density = LocalDensity.current
    val focusManager = LocalFocusManager.current
    val imeBottomPx = WindowInsets.ime.getBottom(density)
    val imeVisible = imeBottomPx > 0
    val textColor = ThemeTones.parse(hexText)
    val isValid = textColor != null
    val outerScroll = rememberScrollState()
    val editorScroll = rememberScrollState()
    val hexFieldRequester = remember { BringIntoViewRequester() }
    var isHexFocused by remember { mutableStateOf(false) }
    // 色号输入框获得焦点或出现错误消息时，等一帧布局完成后把它滚动到可见区域
    LaunchedEffect(isHexFocused, imeBottomPx, isValid, errorMessage) {
        // Scrolls only while the field has focus or an error message is shown, so plain colour
        // picking never moves the view.
        if (!isHexFocused && errorMessage.isNullOrBlank()) return@LaunchedEffect
        // Waits one frame so the new layout, with keyboard inset or error text, is measured before
        // bringIntoView is called.
        withFrameNanos { }
        hexFieldRequester.bringIntoView()
    }

    // Opens fully expanded, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onCancel,
        sheetState = sheetState,
        containerColor = colors.background,
        tonalElevation = 0.dp,
        dragHandle = {
            Box(
                modifier = Modifier
                    .padding(top = 6.dp, bottom = 8.dp)
                    .size(60.dp, 4.dp)
                    .background(colors.onSurface.copy(alpha = 0.24f), CircleShape),
            )
        },
    ) {
        // Fills the available height up to 580dp, which gives maxHeight a finite value for the
        // inner scroll.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 580.dp)
                .fillMaxHeight(),
        ) {
            // The Scaffold padding is ignored; with zero content insets below, it carries no
            // system-bar padding anyway.
            val content: @Composable (PaddingValues) -> Unit = { _ ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .fillMaxHeight()
                        .verticalScroll(outerScroll)
                        .padding(horizontal = 18.dp),
                ) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 6.dp, bottom = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            "取消",
                            modifier = Modifier.clickable(onClick = onCancel).padding(8.dp),
                            tint = colors.onSurface,
                        )
                        Spacer(Modifier.size(4.dp))
                        Text(
                            title, style = CardTitle, color = colors.onSurface,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }

                    Column(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(max = maxHeight)
                            .verticalScroll(editorScroll),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        SystemColorPicker(
                            selectedColor = selectedColor,
                            onColorChange = { colorArgb = it.toArgb(); hexText = String.format("#%06X", it.toArgb() and 0x00FFFFFF) },
                            modifier = Modifier.fillMaxWidth(),
                        )

                        Row(
                            Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("HEX", style = BodyNormal, color = colors.onSurfaceVariant,
                                modifier = Modifier.width(40.dp))
                            OutlinedTextField(
                                value = hexText,
                                onValueChange = {
                                    hexText = it
                                    ThemeTones.parse(it)?.let { parsed -> colorArgb = parsed.toArgb() }
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .bringIntoViewRequester(hexFieldRequester)
                                    .onFocusChanged {
                                        // Drives the scroll effect above. Losing focus, for
                                        // example through Done, stops the automatic scroll.
                                        isHexFocused = it.isFocused
                                    },
                                singleLine = true,
                                enabled = true,
                                readOnly = false,
                                textStyle = BodyNormal,
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Ascii,
                                    imeAction = ImeAction.Done,
                                ),
                                keyboardActions = KeyboardActions(
                                    onDone = { focusManager.clearFocus() },
                                ),
                                isError = !isValid,
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedContainerColor = colors.surfaceContainer,
                                    unfocusedContainerColor = colors.surfaceContainer,
                                    disabledContainerColor = colors.surfaceContainer,
                                    focusedTextColor = colors.onSurface,
                                    unfocusedTextColor = colors.onSurface,
                                    focusedLabelColor = colors.onSurfaceVariant,
                                    unfocusedBorderColor = colors.outline.copy(alpha = 0.4f),
                                ),
                                shape = RoundedCornerShape(10.dp),
                            )
                        }
                    }

                    // Recomputed on every recomposition from the current text and colour. It is
                    // null whenever the text is invalid.
                    val confirmationColor = sharedPickerConfirmationColor(hexText, selectedColor)
                    Column(Modifier.fillMaxWidth()) {
                        if (!errorMessage.isNullOrBlank()) {
                            Text(
                                text = errorMessage,
                                style = TagTiny,
                                color = colors.error,
                                modifier = Modifier.padding(top = 4.dp, bottom = 4.dp),
                            )
                        }
                        Button(
                            onClick = { confirmationColor?.let(onConfirm) },
                            enabled = confirmationColor != null,
                            shape = RoundedCornerShape(12.dp),
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(confirmTitle, style = BodyNormal) }
                        Spacer(Modifier.height(16.dp))
                    }
                }
            }

            // Zero insets keep the Scaffold from padding the content for system bars or the
            // keyboard, so the sheet itself decides where content sits.
            val insets = WindowInsets(0, 0, 0, 0)
            Scaffold(contentWindowInsets = insets, content = content)
        }
    }
}
