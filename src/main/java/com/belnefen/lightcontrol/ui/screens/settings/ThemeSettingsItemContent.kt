/*
 * Draws the theme settings card in a lazy settings list, where a user picks a base color, edits
 * the three theme tones, chooses light, dark or system appearance, applies a preset or resets to
 * the default. Every color change is sent through update with context and onTones, either as a
 * full ThemeTones built by ThemeTones.generate or as a copy of the current tones with one field
 * replaced. The caller owns the hex draft, the expanded flag, the editing index and the menu flag
 * as Compose state objects, so writes here recompose whatever else reads them. The text fields
 * change the tones only once ThemeTones.parse accepts their text.
 */
package com.belnefen.lightcontrol.ui.screens.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.navigationInk
import androidx.compose.foundation.layout.BoxWithConstraints

/**
 * Holds the current tones, the colors to display and the callbacks for one render of the card. The
 * four mutable state parameters belong to the caller, so the card keeps no state of its own
 * between recompositions. The displayed secondary and accent colors are passed in apart from
 * tones, and the rows and preview show those values rather than reading tones.secondary or
 * tones.accent.
 */
internal class ThemeSettingsItemContent(
    private val tones: ThemeTones,
    private val context: Context,
    private val onTones: (ThemeTones) -> Unit,
    private val displayedSecondary: Color,
    private val displayedAccent: Color,
    private val accent: Color,
    private val ink: Color,
    private val hexDraft: MutableState<String>,
    private val expanded: MutableState<Boolean>,
    private val editingTone: MutableIntState,
    private val appearanceMenu: MutableState<Boolean>,
    private val appearance: Int,
    private val onAppearance: (Int) -> Unit
) {
    /**
     * Runs inside a lazy list item, so the whole card is rebuilt whenever tones, the display
     * colors or one of the state objects it reads changes.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The surface and outline colors are read once here and reused by the outer card's
        // background and border.
        val surface = MaterialTheme.colorScheme.surface
        val outline = MaterialTheme.colorScheme.outlineVariant

        // A background luminance below 0.3 counts as a dark theme and raises the card's surface
        // alpha from 0.7 to 0.9, so the card stays opaque enough against a dark backdrop.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(28.dp))
                .background(surface.copy(alpha = if (MaterialTheme.colorScheme.background.luminance() < 0.3f) 0.9f else 0.7f))
                .border(1.dp, outline, RoundedCornerShape(28.dp))
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .background(accent, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    PaletteGlyph(Color.White, Modifier.size(24.dp))
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text("主题颜色", fontSize = 19.sp, fontWeight = FontWeight.Bold, color = ink)
                    Text(
                        "选择一个基础色，夭光会自动生成背景、卡片、按钮、描边和阴影色。",
                        fontSize = 12.sp,
                        lineHeight = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = ink.copy(alpha = 0.62f)
                    )
                }
                // The border shows whether the current draft parses. It is a faint accent ring
                // when ThemeTones.parse returns a color and a translucent red ring when it returns
                // null, so a half-typed value is flagged without blocking input.
                Box(
                    modifier = Modifier
                        .width(82.dp)
                        .height(28.dp)
                        .clip(CircleShape)
                        .background(accent.copy(alpha = 0.1f))
                        .border(
                            1.dp,
                            if (ThemeTones.parse(hexDraft.value) != null) accent.copy(alpha = 0.2f)
                            else Color.Red.copy(alpha = 0.42f),
                            CircleShape
                        )
                        .padding(horizontal = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The draft is kept in hexDraft even when it does not parse, so the user can
                    // type through invalid intermediate text. The tones change only on keystrokes
                    // whose result parses, and that result is expanded into a full palette by
                    // generate. For example, pasting "#1A2B3C4D" stores "#1A2B3C".
                    BasicTextField(
                        value = hexDraft.value,
                        onValueChange = {
                            // Keep at most "#RRGGBB"
                            hexDraft.value = it.take(7)
                            ThemeTones.parse(hexDraft.value)?.let { color ->
                                update(context, onTones, ThemeTones.generate(color))
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                        singleLine = true,
                        cursorBrush = SolidColor(accent)
                    )
                }
            }
            // The picker starts at tones.primary. Each color it reports rebuilds the whole palette
            // through generate, which replaces any secondary or accent the user set by hand.
            PrecisionThemePicker(tones.primary) { update(context, onTones, ThemeTones.generate(it)) }
            // Tapping anywhere on this row flips expanded, which shows or hides the three per-tone
            // editor rows below and switches the trailing glyph between "right" and "down".
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { expanded.value = !expanded.value }
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ThemeControlGlyph("sliders", ink, Modifier.padding(end = 10.dp).size(20.dp))
                Text("自定义颜色", modifier = Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.Bold, color = ink)
                ThemeControlGlyph(if (expanded.value) "down" else "right", navigationInk, Modifier.size(width = 10.dp, height = 16.dp))
            }
            // The list order fixes each row's index: 0 is primary, 1 is secondary and 2 is accent.
            // Both the swatch click and the when in the text field depend on that order.
            if (expanded.value) {
                listOf(
                    Triple("主色", "主按钮、选中态和品牌强调", tones.primary),
                    Triple("辅色", "渐变中段、辅助按钮和过渡色", displayedSecondary),
                    Triple("强调色", "高亮标签、渐变尾色和点缀", displayedAccent)
                ).forEachIndexed { index, item ->
                    val value = remember(item.third) { mutableStateOf(hex(item.third)) }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(18.dp))
                            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.72f))
                            .border(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.72f), RoundedCornerShape(18.dp))
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Tapping the swatch stores this row's index, 0, 1 or 2, in editingTone.
                        // The semantics label joins a prefix with the row name so screen readers
                        // announce which tone the swatch adjusts.
                        Box(
                            modifier = Modifier
                                .size(42.dp)
                                .clip(CircleShape)
                                .background(item.third)
                                .border(2.4.dp, Color.White.copy(alpha = 0.86f), CircleShape)
                                .clickable { editingTone.intValue = index }
                                .semantics { contentDescription = "调整${item.first}" }
                        )
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(3.dp)
                        ) {
                            Text(item.first, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Text(item.second, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = ink.copy(alpha = 0.55f), maxLines = 2)
                        }
                        // Each row has the same valid or invalid ring as the header hex field,
                        // driven by the row's own draft instead of hexDraft.
                        Box(
                            modifier = Modifier
                                .size(82.dp, 32.dp)
                                .clip(CircleShape)
                                .background(accent.copy(alpha = 0.1f))
                                .border(
                                    1.dp,
                                    if (ThemeTones.parse(value.value) != null) accent.copy(alpha = 0.2f)
                                    else Color.Red.copy(alpha = 0.42f),
                                    CircleShape
                                )
                                .padding(horizontal = 8.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // Input is cut to seven characters, then parsed. A null result leaves
                            // the lambda early through return@BasicTextField, so the tones are
                            // untouched. A parsed color is applied differently by row.
                            BasicTextField(
                                value = value.value,
                                onValueChange = {
                                    value.value = it.take(7)
                                    val color = ThemeTones.parse(value.value) ?: return@BasicTextField
                                    update(
                                        context,
                                        onTones,
                                        when (index) {
                                            // Editing the primary tone regenerates the full
                                            // palette, just as the picker and header field do.
                                            0 -> ThemeTones.generate(color)
                                            // Editing the secondary or accent tone copies the
                                            // current tones, replaces only that field and sets its
                                            // stored flag. The other two tones stay as they are.
                                            1 -> tones.copy(secondary = color, secondaryStored = true)
                                            else -> tones.copy(accent = color, accentStored = true)
                                        }
                                    )
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .semantics { contentDescription = "${item.first} 十六进制颜色" },
                                textStyle = TextStyle(color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                                singleLine = true,
                                cursorBrush = SolidColor(accent)
                            )
                        }
                    }
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .background(accent.copy(alpha = 0.1f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    ThemeControlGlyph("appearance", accent, Modifier.size(16.dp))
                }
                Text("界面外观", modifier = Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Box {
                    Row(
                        modifier = Modifier
                            .height(30.dp)
                            .clip(CircleShape)
                            .background(accent.copy(alpha = 0.1f))
                            .clickable { appearanceMenu.value = true }
                            .padding(horizontal = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Labels are indexed by appearance, with 0 for following the system, 1 for
                        // light and 2 for dark. Any value outside 0..2, such as -1 or 3, shows the
                        // follow-system label instead of throwing an index error.
                        val labels = listOf("跟随系统", "浅色", "深色")
                        Text(
                            if (appearance >= 0 && appearance < labels.size) labels[appearance] else "跟随系统",
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            color = accent
                        )
                        ThemeControlGlyph("chevrons", accent, Modifier.size(width = 9.dp, height = 14.dp))
                    }
                    // The menu is anchored by the enclosing Box and opens when the pill above sets
                    // appearanceMenu. A dismiss or a selection both set the flag back to false.
                    DropdownMenu(
                        expanded = appearanceMenu.value,
                        onDismissRequest = { appearanceMenu.value = false }
                    ) {
                        // The item's position in this list is the value sent to onAppearance, so
                        // the order must match the labels list above. The entry equal to the
                        // current appearance is drawn bold.
                        listOf("跟随系统", "浅色", "深色").forEachIndexed { index, label ->
                            DropdownMenuItem(
                                text = {
                                    Text(label, fontWeight = if (index == appearance) FontWeight.Bold else FontWeight.Normal)
                                },
                                onClick = {
                                    onAppearance(index)
                                    appearanceMenu.value = false
                                }
                            )
                        }
                    }
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("预设色", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // ThemePresetGrid is built with the current tones and then invoked with this
                // BoxWithConstraints scope, so it can size its grid from the available width. A
                // chosen preset's tones reach update unchanged, without going through generate.
                BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                    ThemePresetGrid(tones, ink, context) { update(context, onTones, it) }(this)
                }
            }
            // This uses the same luminance threshold of 0.3 as the card. On a dark background the
            // button color comes from nativeMix of a fixed dark color, the accent and 0.1, at 0.92
            // alpha. Otherwise the button is white at 0.76 alpha.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp)
                    .clip(CircleShape)
                    .background(
                        if (MaterialTheme.colorScheme.background.luminance() < 0.3f)
                            nativeMix(Color(0.135f, 0.125f, 0.19f), accent, 0.1f).copy(alpha = 0.92f)
                        else Color.White.copy(alpha = 0.76f)
                    )
                    .clickable { update(context, onTones, ThemeTones.default) },
                contentAlignment = Alignment.Center
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    ThemeControlGlyph("reset", ink, Modifier.size(20.dp))
                    Text("恢复默认", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = ink)
                }
            }
            // The preview panel uses the screen's background color rather than the card surface,
            // so the sample elements appear on the colors they would actually sit on.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(MaterialTheme.colorScheme.background)
                    .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(20.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("实时预览", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The first swatch uses accent, the card's highlight color, instead of
                    // tones.primary. The other two use the displayed secondary and accent passed
                    // in by the caller.
                    listOf("主色" to accent, "辅色" to displayedSecondary, "强调" to displayedAccent).forEach { (label, color) ->
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(38.dp)
                                .background(color, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(label, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Color.White)
                        }
                    }
                }
                // The sample card uses the surface color at 0.85 alpha beside a button filled with
                // a horizontal gradient that runs from accent through the displayed secondary to
                // the displayed accent, in that order.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 66.dp)
                            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.85f), RoundedCornerShape(18.dp))
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        Text("卡片", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text("文字和描边会一起适配", fontSize = 11.sp, color = ink.copy(alpha = 0.62f))
                    }
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(66.dp)
                            .background(
                                Brush.horizontalGradient(listOf(accent, displayedSecondary, displayedAccent)),
                                RoundedCornerShape(18.dp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("✦  按钮", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Color.White)
                    }
                }
            }
        }
    }
}
