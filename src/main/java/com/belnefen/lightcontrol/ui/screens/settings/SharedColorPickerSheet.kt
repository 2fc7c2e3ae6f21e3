/*
 * Lets the user choose a colour with a picker or by typing a hex code, and passes it to onConfirm
 * only when the typed code and the picked colour match in RGB. The public overloads own the state.
 * They save an ARGB int and the hex text with rememberSaveable, keep the two in sync from both the
 * picker and the text field, and show them in a modal bottom sheet. The internal overload instead
 * gets those two state holders from its caller and lays a similar editor out full screen. Both
 * routes gate confirmation through sharedPickerConfirmationColor, and both scroll the hex field
 * into view when the keyboard opens over it.
 */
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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * Variant that does not own its state: it writes picks and valid hex edits into the caller's
 * colorArgb and hex holders. The swatch, the picker and the confirm check read color, not
 * colorArgb, so they follow edits only once the caller recomposes this with a new color.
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
    // Recomputed on every recomposition from the current text; it drives the field border, the
    // inline hint, and whether the confirm button is clickable and fully opaque.
    val validHex = ThemeTones.parse(hex.value) != null
    val imeVisible = WindowInsets.isImeVisible

    // Restarts whenever the keyboard shows or hides or the field's focus changes. Only when the
    // keyboard is up and the hex field is focused does it scroll the hex block into view, so the
    // keyboard does not cover it.
    LaunchedEffect(imeVisible, hexFocused.value) {
        if (imeVisible && hexFocused.value) {
            hexRegion.bringIntoView()
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Scroll the whole sheet on short screens, with the keyboard open or with large fonts
        val shortScreen = maxHeight < 420.dp || imeVisible || density.fontScale > 1.3f
        // The background is treated as dark when the theme background's luminance is below 0.5.
        AppGradientBackground(scheme.background.luminance() < 0.5f)

        // imePadding shrinks the column by the keyboard height. The outer verticalScroll is added
        // only in short mode, so it never wraps the editor column while that column has its own
        // scroll.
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

            // Normally this column takes the leftover height through weight and scrolls on its
            // own, keeping the title and buttons fixed. In short mode it gets neither, because a
            // same-direction verticalScroll inside the scrolling outer column would be measured
            // with infinite height, which Compose rejects.
            Column(
                Modifier
                    .then(if (shortScreen) Modifier else Modifier.weight(1f).verticalScroll(editorScroll))
                    .fillMaxWidth()
                    .padding(vertical = 2.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The remembered lambda is rebuilt only when the state holders change identity.
                // Each pick writes the full ARGB plus a six-digit hex with alpha masked off; for
                // example 0xFF3366CC gives "#3366CC".
                PrecisionThemePicker(
                    color,
                    remember(colorArgb, hex) {
                        { picked: Color ->
                            colorArgb.intValue = picked.toArgb()
                            hex.value = "#%06X".format(picked.toArgb() and 0xFFFFFF)
                        }
                    },
                )
                // Registered with hexRegion, so the effect above scrolls the swatch, the field and
                // both messages into view together.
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
                        // The preview circle shows color as passed in, so while the text is
                        // invalid it keeps showing the last colour the caller supplied.
                        Box(
                            Modifier
                                .size(74.dp)
                                .background(color, CircleShape)
                                .border(3.dp, Color.White.copy(alpha = 0.82f), CircleShape)
                        )
                        // Input is cut to seven characters, enough for '#' plus six digits.
                        // colorArgb changes only when ThemeTones.parse accepts the text, so a
                        // half-typed code leaves the previous colour in place.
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
                    // This hint appears only while the text fails to parse; it asks for a
                    // six-digit hex colour.
                    if (!validHex) {
                        Text(
                            "请输入六位十六进制颜色",
                            color = scheme.error,
                            fontSize = 12.sp,
                        )
                    }
                    // A caller-supplied error appears only when it contains non-whitespace text;
                    // null or blank hides it.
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
                // Cancel is always enabled and calls onCancel directly, without touching the state
                // holders.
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
                // While the text is invalid, confirm is dimmed to 35% alpha and not clickable.
                // Even when it is clickable, onConfirm fires only if the parsed hex matches color
                // in RGB, so a color the caller has not yet updated cannot be confirmed.
                Box(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .clip(CircleShape)
                        .background(
                            Brush.horizontalGradient(
                                listOf(scheme.primary, scheme.secondary, scheme.tertiary).map {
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

/**
 * 色号文本与当前颜色的 RGB 一致时返回当前颜色，否则（或色号无法解析时）返回 null。
 */
internal fun sharedPickerConfirmationColor(hex: String, currentColor: Color): Color? {
    // Alpha is ignored on both sides, and the returned value is currentColor with its own alpha.
    // For example, "#00FF00" against 0x8000FF00 returns that half-transparent green, while
    // "#00FF01" returns null.
    val parsed = ThemeTones.parse(hex) ?: return null
    return currentColor.takeIf {
        (it.toArgb() and 0x00FFFFFF) == (parsed.toArgb() and 0x00FFFFFF)
    }
}

/**
 * Overload without errorMessage; the named arguments resolve to the overload below with
 * errorMessage set to null, so no error line is shown.
 */
@Composable
fun SharedColorPickerSheet(
    title: String,
    initialColor: Color,
    confirmTitle: String = "使用此颜色",
    onCancel: () -> Unit,
    onConfirm: (Color) -> Unit,
) {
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
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun SharedColorPickerSheet(
    title: String,
    initialColor: Color,
    confirmTitle: String = "使用此颜色",
    onCancel: () -> Unit,
    onConfirm: (Color) -> Unit,
    errorMessage: String? = null,
) {
    // Both pieces of state survive configuration changes and are keyed on the initial ARGB.
    // Opening the sheet with a different initialColor therefore discards earlier edits and starts
    // again from that colour.
    var colorArgb by rememberSaveable(initialColor.toArgb()) {
        mutableIntStateOf(initialColor.toArgb())
    }
    // Rebuilt from the int on every recomposition; the picker shows this colour and confirmation
    // compares against it.
    val selectedColor = Color(colorArgb)
    var hexText by rememberSaveable(initialColor.toArgb()) {
        // Starts as '#' plus six RGB digits, so the initial alpha never appears in the text; for
        // example 0x80112233 gives "#112233".
        mutableStateOf(String.format("#%06X", initialColor.toArgb() and 0x00FFFFFF))
    }
    val colors = MaterialTheme.colorScheme
    val density = LocalDensity.current
    val focusManager = LocalFocusManager.current
    // The keyboard height in pixels is read, rather than only a visible flag, so the scroll effect
    // restarts each time that height changes.
    val imeBottomPx = WindowInsets.ime.getBottom(density)
    val imeVisible = imeBottomPx > 0
    // Only the parse result's presence is used here, as the validity flag.
    val textColor = ThemeTones.parse(hexText)
    val isValid = textColor != null
    val outerScroll = rememberScrollState()
    val editorScroll = rememberScrollState()
    val hexFieldRequester = remember { BringIntoViewRequester() }
    var isHexFocused by remember { mutableStateOf(false) }
    // 色号输入框获得焦点或出现错误消息时，等一帧布局完成后把它滚动到可见区域
    LaunchedEffect(isHexFocused, imeBottomPx, isValid, errorMessage) {
        // There is nothing to reveal unless the field is focused or an error message is showing.
        if (!isHexFocused && errorMessage.isNullOrBlank()) return@LaunchedEffect
        // Waiting one frame lets the new keyboard inset and any error text be laid out before the
        // field's position is measured for bringIntoView.
        withFrameNanos { }
        hexFieldRequester.bringIntoView()
    }

    // skipPartiallyExpanded opens the sheet straight to full height. Dismissing it by swipe or
    // scrim calls onCancel, the same as the back arrow.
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
        // Height is capped at 580dp, and maxHeight from these constraints later bounds the
        // editor's inner scroll.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 580.dp)
                .fillMaxHeight(),
        ) {
            // The PaddingValues from Scaffold are ignored; with zero content insets and no bars,
            // Scaffold supplies no system-bar padding anyway.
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
                        // The back arrow is a cancel action; its content description reads
                        // "cancel".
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

                    // This column scrolls inside the outer verticalScroll, which measures children
                    // with unbounded height. Capping it at the sheet's maxHeight gives the inner
                    // scroll the finite bound Compose needs for nested same-direction scrolling.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(max = this@BoxWithConstraints.maxHeight)
                            .verticalScroll(editorScroll),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // A picker change rewrites both the int and the text so they agree; for
                        // example 0xFFAA0010 becomes "#AA0010".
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
                            // Unlike the full-screen variant, the text is not truncated. Any edit
                            // is kept, and colorArgb moves only when parsing succeeds, so the
                            // field can show invalid text while the picker holds the last valid
                            // colour.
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
                                        // Feeds the isHexFocused key of the scroll effect above.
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

                    // Recomputed on every recomposition: null when the text does not parse or its
                    // RGB differs from selectedColor, which disables the button below.
                    val confirmationColor = sharedPickerConfirmationColor(hexText, selectedColor)
                    Column(Modifier.fillMaxWidth()) {
                        // The caller's error sits directly above the confirm button and also
                        // triggers the scroll effect that brings the hex field into view.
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
                        // Bottom spacing keeps the button clear of the sheet's lower edge when the
                        // outer column is scrolled to its end.
                        Spacer(Modifier.height(16.dp))
                    }
                }
            }

            // Zero insets stop Scaffold from adding status bar or navigation bar padding inside
            // the sheet.
            val insets = WindowInsets(0, 0, 0, 0)
            Scaffold(contentWindowInsets = insets, content = content)
        }
    }
}
