/*
 * Renders a tutorial list in one of two modes, chosen by the search flag: a search screen with a
 * text field, or a category browse screen with a fixed header. Every input arrives through the
 * constructor and is only read here. User actions leave only through onQuery, which gets each text
 * edit, and onOpen, which gets a tutorial id. Content is an extension on ColumnScope, so it can
 * only be called from inside a Column.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ToolboxBrowseScreenContent(
    private val search: Boolean,
    private val query: String,
    private val results: List<ToolboxTutorial>,
    private val status: String,
    private val onQuery: (String) -> Unit,
    private val onOpen: (String) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Search mode gets a rounded, editable query bar, and browse mode gets a static purple
            // label instead.
            if (search) {
                Row(
                    modifier = Modifier.fillMaxWidth().height(54.dp)
                        .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.7f), CircleShape)
                        .border(1.dp, Stroke, CircleShape)
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    LightLineIcon(LightIconType.Search, Modifier.size(20.dp), Ink.copy(alpha = .56f))
                    // The field always shows the query passed in, so typed text appears only after
                    // the caller stores the value from onQuery and recomposes.
                    BasicTextField(
                        value = query,
                        onValueChange = onQuery,
                        modifier = Modifier.weight(1f),
                        textStyle = TextStyle(
                            color = Ink,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                        singleLine = true,
                        cursorBrush = SolidColor(YaoPurple),
                        decorationBox = { innerTextField ->
                            // Placeholder shown while the query is empty
                            Box(contentAlignment = Alignment.CenterStart) {
                                if (query.isEmpty()) {
                                    Text("搜索教程", color = Ink.copy(alpha = .42f), fontSize = 17.sp)
                                }
                                // This is called after the placeholder, so the typed text and
                                // cursor are drawn above it at the same start position.
                                innerTextField()
                            }
                        },
                    )
                }
            } else {
                // Browse mode's header takes no input and has no click handler.
                Column(
                    modifier = Modifier.fillMaxWidth().height(58.dp)
                        .background(YaoPurple, RoundedCornerShape(18.dp)),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    LightLineIcon(LightIconType.Wand, Modifier.size(18.dp), Color.White)
                    Spacer(Modifier.height(6.dp))
                    Text("教程", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }

            // A blank query is checked before the results, so a whitespace-only query such as "  "
            // shows the prompt even when results is not empty.
            if (search && query.isBlank()) {
                NativeParityEmptyState("search", "输入关键词开始搜索", "可搜索模块、颜色、难度和改造主题。")
            } else if (results.isEmpty()) {
                if (search) {
                    // The caller's status string becomes the body text of the no-match state.
                    NativeParityEmptyState("search", "暂无匹配教程", status)
                } else {
                    GlassCard { Text("当前分类暂无教程", color = Ink.copy(alpha = .72f), fontWeight = FontWeight.Bold) }
                }
            } else {
                if (search) {
                    // Search results are stacked one per full-width row.
                    results.forEach { tutorial ->
                        ToolboxTutorialTile(tutorial, Modifier.fillMaxWidth()) { onOpen(tutorial.id) }
                    }
                } else {
                    // Browse results are laid out two per row, so five tutorials become the rows
                    // [a, b], [c, d] and [e].
                    results.chunked(2).forEach { pair ->
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            pair.forEach { tutorial ->
                                ToolboxTutorialTile(tutorial, Modifier.weight(1f)) { onOpen(tutorial.id) }
                            }
                            // A lone last tile is paired with an equal-weight spacer, so it keeps
                            // half the width instead of stretching across the row.
                            if (pair.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }

            // This footer appears whenever a non-blank search query is present, including under
            // the no-match state, and it echoes the query exactly as typed.
            if (search && query.isNotBlank()) {
                Text(
                    "已按「$query」展示教程结果。",
                    color = Ink.copy(alpha = .58f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
