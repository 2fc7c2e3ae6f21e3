/*
 * Filters and orders party room summaries, and draws the search box and filter chip row that set
 * that filtering. The composables do not hold state: text edits go out through onQueryChange,
 * capped at 30 characters, and chip taps go out through onFilterChange, so the caller owns both
 * the query and the selected filter. r68FilterPartyRooms first narrows rooms by a case-insensitive
 * text match. It then applies the selected filter, which either keeps only the caller's own rooms
 * or reorders them by people counts or by timestamps parsed in r68PartyTimeKey.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant

internal fun r68FilterPartyRooms(
    rooms: List<PartyRoomSummary>,
    query: String,
    selectedFilter: R68PartyFilter,
): List<PartyRoomSummary> {
    // Trimming makes an all-space query count as no query, and " abc " matches the same rooms as
    // "abc".
    val normalizedQuery = query.trim()
    val matchedRooms = if (normalizedQuery.isBlank()) {
        rooms
    } else {
        // A room matches if any of its name, host name or notice contains the query, ignoring
        // case; for example "par" matches a host named "Party Host".
        rooms.filter { room ->
            room.name.contains(normalizedQuery, ignoreCase = true) ||
                room.hostName.contains(normalizedQuery, ignoreCase = true) ||
                room.notice.contains(normalizedQuery, ignoreCase = true)
        }
    }
    // Only Mine drops rooms. The other three filters keep every matched room and only change its
    // order.
    val filteredRooms = when (selectedFilter) {
        R68PartyFilter.Mine -> matchedRooms.filter { it.isMine }
        R68PartyFilter.MostPeople -> {
            // A missing onlineCount or capacity becomes -1, so a room with an unknown count sorts
            // after a room that reports 0. Example: counts 5/5/null with capacities 10/20/null
            // give the order 5-of-20, 5-of-10, then the null room, with name breaking any
            // remaining ties.
            matchedRooms
                .sortedWith(
                    compareByDescending<PartyRoomSummary> { it.onlineCount ?: -1 }
                        .thenByDescending { it.capacity ?: -1 }
                        .thenBy { it.name },
                )
        }

        R68PartyFilter.RecentActive -> {
            matchedRooms
                .sortedWith(
                    compareByDescending<PartyRoomSummary> {
                        // Activity time falls back from updatedAt to createdAt. If neither parses,
                        // Long.MIN_VALUE puts the room last, and those rooms are then ordered by
                        // online count and name.
                        r68PartyTimeKey(it.updatedAt)
                            ?: r68PartyTimeKey(it.createdAt)
                            ?: Long.MIN_VALUE
                    }
                        .thenByDescending { it.onlineCount ?: -1 }
                        .thenBy { it.name },
                )
        }

        R68PartyFilter.Latest -> {
            matchedRooms
                .sortedWith(
                    compareByDescending<PartyRoomSummary> {
                        // Latest looks only at createdAt. Rooms without a parseable createdAt go
                        // to the end, in name order.
                        r68PartyTimeKey(it.createdAt) ?: Long.MIN_VALUE
                    }
                        .thenBy { it.name },
                )
        }
    }
    return filteredRooms
}

// Accepts either epoch milliseconds or an ISO-8601 instant.
private fun r68PartyTimeKey(value: String?): Long? {
    // Null and blank input both give null, so callers can fall through with the elvis operator.
    val raw = value?.trim() ?: return null
    if (raw.isBlank()) return null
    // Any whole-number string is returned unchanged as the key, e.g. "12345" gives 12345.
    raw.toLongOrNull()?.let { return it }
    // Instant.parse throws on text it rejects; runCatching turns that into null instead of an
    // exception.
    return runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull()
}

@Composable
internal fun R68PartySearchAndFilters(
    query: String,
    selectedFilter: R68PartyFilter,
    totalCount: Int,
    visibleCount: Int,
    onQueryChange: (String) -> Unit,
    onFilterChange: (R68PartyFilter) -> Unit,
    themeAccentColor: Color,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // take(30) keeps the first 30 characters, so pasting 40 characters reports only the first
        // 30 to the caller.
        R68PartySearchBox(
            value = query,
            onValueChange = { onQueryChange(it.take(30)) },
            themeAccentColor = themeAccentColor,
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(999.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(5.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // One chip is shown per enum entry, in declaration order. Each has weight 1f, so
                // the chips split the row width equally. Comparing against selectedFilter marks
                // only the matching entry as selected.
                R68PartyFilter.entries.forEach { candidate ->
                    R68PartyFilterChip(
                        label = candidate.label,
                        selected = selectedFilter == candidate,
                        modifier = Modifier.weight(1f),
                        themeAccentColor = themeAccentColor,
                        onClick = { onFilterChange(candidate) },
                    )
                }
            }
        }
    }
}

@Composable
private fun R68PartySearchBox(
    value: String,
    onValueChange: (String) -> Unit,
    themeAccentColor: Color,
) {
    // The border alpha is 0.78 times the theme's outlineVariant alpha, which makes it fainter than
    // the plain theme outline.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(38.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(
                1.dp,
                MaterialTheme.colorScheme.outlineVariant.copy(
                    alpha = MaterialTheme.colorScheme.outlineVariant.alpha * 0.78f,
                ),
                RoundedCornerShape(999.dp),
            )
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = TextStyle(
                color = ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            ),
            cursorBrush = SolidColor(themeAccentColor),
            modifier = Modifier.fillMaxSize(),
            decorationBox = { innerTextField ->
                Row(
                    modifier = Modifier.fillMaxSize(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    R68PartySearchIcon()
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                        // The placeholder sits in the same Box as the inner text field, so it
                        // starts where typed text will start. It disappears once any character is
                        // entered.
                        if (value.isEmpty()) {
                            Text(
                                text = "搜索房间名、房主或公告",
                                color = ink.copy(alpha = 0.32f),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        innerTextField()
                    }
                    // The clear button shows only while there is text. Tapping it sends "" through
                    // onValueChange, and "" passes through the 30-character cap unchanged.
                    if (value.isNotEmpty()) {
                        Box(
                            modifier = Modifier
                                .width(24.dp)
                                .height(24.dp)
                                .semantics { contentDescription = "清空搜索" }
                                .clickable { onValueChange("") },
                            contentAlignment = Alignment.Center,
                        ) {
                            LightLineIcon(LightIconType.CloseCircle, Modifier.width(15.dp).height(15.dp), ink.copy(alpha = 0.36f))
                        }
                    }
                }
            },
        )
    }
}

@Composable
private fun R68PartySearchIcon() {
    val color = ink.copy(alpha = 0.52f)
    // Draws a magnifier whose sizes scale with the canvas. At 14dp the ring has radius 4.2 and
    // center (5.32, 5.6), the stroke is 1.68, and the handle runs from about (8.09, 8.37) to
    // (12.04, 11.76).
    Canvas(modifier = Modifier.width(14.dp).height(14.dp)) {
        val radius = size.minDimension * 0.3f
        val center = Offset(size.width * 0.38f, size.height * 0.4f)
        drawCircle(color = color, radius = radius, center = center, style = Stroke(width = size.minDimension * 0.12f))
        drawLine(
            color = color,
            start = Offset(center.x + radius * 0.66f, center.y + radius * 0.66f),
            end = Offset(size.width * 0.86f, size.height * 0.84f),
            strokeWidth = size.minDimension * 0.12f,
        )
    }
}

@Composable
private fun R68PartyFilterChip(
    label: String,
    selected: Boolean,
    modifier: Modifier,
    themeAccentColor: Color,
    onClick: () -> Unit,
) {
    // Unselected chips are transparent, so the surface pill behind them shows through. The
    // selected chip takes the accent fill, with white text.
    Box(
        modifier = modifier
            .height(32.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(if (selected) themeAccentColor else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 2.dp),
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1, together with the small font and 2dp padding, keeps each label on a single
        // line inside its equal-width chip.
        Text(
            text = label,
            color = if (selected) Color.White else ink.copy(alpha = 0.66f),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}
