/*
 * Shows the user's saved color swatches, which can be chosen, dragged out, added to and deleted.
 * The list is stored as a JSON array under "color-cards" in the "LightStudio" shared preferences.
 * StudioColorCards reads that list again whenever a revision counter changes, and a preference
 * listener bumps the counter on every change to that key, so each save through
 * StudioColorCardsSave re-reads the list without further calls. StudioColorCardsCards draws the
 * swatches and the add and manage buttons. It gets its gesture callbacks wrapped in State and
 * writes the adding and editing flags that the caller owns. Failed saves, duplicate adds and
 * failed reads all report through one shared error message.
 */
package com.belnefen.lightcontrol.studio

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.ui.screens.settings.SharedColorPickerSheet
import org.json.JSONArray

/**
 * These are used only when no "color-cards" string is stored at all; a stored empty array reads as
 * an empty list, not as these defaults.
 */
val studioDefaultColorCards = listOf(
    0xFF0000, 0xFF8000, 0xFFFF00, 0x00FF00, 0x00FFFF,
    0x0000FF, 0x8000FF, 0xFFFFFF, 0x000000
).map(StudioColor::hex)

/** 使用 commit 持久化的用户色卡。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun StudioColorCards(
    selected: StudioColor,
    onChoose: (StudioColor) -> Unit,
    onDrag: ((StudioColor, Offset) -> Unit)? = null,
    onFinish: (() -> Unit)? = null,
    onCancel: (() -> Unit)? = null,
    wrapped: Boolean = false,
    interactionEnabled: Boolean = true,
    onStart: ((StudioColor) -> Unit)? = null) {
    val context = LocalContext.current
    val preferences = remember(context) { context.getSharedPreferences("LightStudio", Context.MODE_PRIVATE) }
    // Serves only as the key for the cards calculation below; bumping it forces a fresh read from
    // preferences.
    var revision by remember { mutableIntStateOf(0) }
    // Kept as MutableState objects, not just delegates, because the helper functions receive them
    // and write to them directly.
    val editingState = remember { mutableStateOf(false) }
    var editing by editingState
    val addingState = remember { mutableStateOf(false) }
    var adding by addingState
    val saveErrorState = remember { mutableStateOf<String?>(null) }
    var saveError by saveErrorState
    // The pointerInput blocks are keyed only on card and interactionEnabled, so they read the
    // callbacks through these states to always reach the latest lambdas without restarting a
    // gesture.
    val drag = rememberUpdatedState(onDrag)
    val finish = rememberUpdatedState(onFinish)
    val cancel = rememberUpdatedState(onCancel)
    val start = rememberUpdatedState(onStart)
    val cards = remember(revision) {
        // A missing key falls back to the defaults. A parse failure sets the error message and
        // shows an empty list, and the stored string is left as it is.
        runCatching { preferences.getString("color-cards", null)?.let { raw ->
            val array = JSONArray(raw)
            List(array.length()) { index -> StudioColor.read(array.getJSONObject(index)) }
        } ?: studioDefaultColorCards }.getOrElse {
            saveError = "色卡暂时无法读取，原记录保留。"
            emptyList()
        }
    }
    // 色卡记录变化时递增 revision，重新读取色卡
    DisposableEffect(preferences) {
        // Only this key counts; changes to other keys, or a null key, leave revision alone.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "color-cards") revision += 1
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Does not touch revision itself; the new list appears once the listener sees the committed
    // change.
    fun save(next: List<StudioColor>) = StudioColorCardsSave(preferences, saveErrorState, next)
    @Composable
    fun Cards() = StudioColorCardsCards(cards, wrapped, interactionEnabled, onChoose, onDrag, start, drag, cancel, finish, selected, addingState, editingState)
    // In wrapped mode the manage button sits after the FlowRow. In the scrolling Row,
    // StudioColorCardsCards adds both "+" and the manage button inside the row.
    if (wrapped) {
        FlowRow(Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)) { Cards() }
        TextButton(onClick = { editing = true }, contentPadding = PaddingValues(horizontal = 0.dp)) { Text("管") }
    }
    else Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically) { Cards() }
    saveError?.let {
        Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
    }
    if (adding) SharedColorPickerSheet("自定义颜色", Color(selected.rgb()), "使用颜色", { adding = false },
        success@{ color ->
            val argb = color.toArgb().toLong() and 0xffffffffL
            if (argb in cards.map { it.rgb().toLong() and 0xffffffffL }) {
                saveError = "这个颜色已在色卡中。"; return@success
            }
            save(cards + StudioColor.hex(color.toArgb()))
            // Reads back from preferences rather than from cards, because cards only refreshes on
            // a later recomposition. The sheet closes only if the new color really reached
            // storage, so after a failed commit it stays open with the error.
            val saved = preferences.getString("color-cards", null)?.let { raw ->
                val stored = JSONArray(raw)
                List(stored.length()) { index -> StudioColor.read(stored.getJSONObject(index)) }
            }.orEmpty()
            if (argb in saved.map { it.rgb().toLong() and 0xffffffffL }) adding = false
        }, saveError)
    // Each delete saves right away, and the list updates through the preference listener.
    if (editing) AlertDialog(onDismissRequest = { editing = false },
        confirmButton = { TextButton({ editing = false }) { Text("完成") } },
        title = { Text("色卡") },
        text = { Column(Modifier.verticalScroll(rememberScrollState())) {
            if (cards.isEmpty()) Text("暂无色卡，可添加自定义颜色。")
            cards.forEach { card -> Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(26.dp).background(Color(card.rgb()), CircleShape))
                // Masking to 24 bits drops alpha, so 0xFF00FF00 shows as "  #00FF00".
                Text("  #%06X".format(card.rgb() and 0xffffff), Modifier.weight(1f))
                // filterNot removes every entry equal to this card, not just the first.
                TextButton({ save(cards.filterNot { it == card }) }) { Text("删除") }
            } }
        } })
}

/**
 * commit() writes synchronously and returns whether it succeeded. Success clears any earlier
 * message, and the listener then triggers the re-read.
 */
internal fun StudioColorCardsSave(preferences: SharedPreferences, message: MutableState<String?>, next: List<StudioColor>) {
    if (preferences.edit().putString("color-cards", next.map(StudioColor::json).jsonArray().toString()).commit()) {
        message.value = null
    } else {
        message.value = "色卡尚未保存，请重试。"
    }
}

/**
 * Emits its items with no container of its own, so the caller's FlowRow or Row decides how they
 * are laid out.
 */
@Composable
internal fun StudioColorCardsCards(
    colors: List<StudioColor>,
    wrapped: Boolean,
    interactionEnabled: Boolean,
    onChoose: (StudioColor) -> Unit,
    onDrag: ((StudioColor, Offset) -> Unit)?,
    start: State<((StudioColor) -> Unit)?>,
    drag: State<((StudioColor, Offset) -> Unit)?>,
    cancel: State<(() -> Unit)?>,
    finish: State<(() -> Unit)?>,
    selected: StudioColor,
    adding: MutableState<Boolean>,
    editing: MutableState<Boolean>,
) {
    colors.forEach { card ->
        var layout by remember(card) { mutableStateOf<LayoutCoordinates?>(null) }
        Box(Modifier.size(44.dp).onGloballyPositioned { layout = it }
            .semantics { contentDescription = "色卡 #%06X".format(card.rgb() and 0xffffff) }
            .clickable(enabled = interactionEnabled) { onChoose(card) }
            .then(if (onDrag == null) Modifier else Modifier.pointerInput(card, interactionEnabled) {
                // Passes the drag start threshold as 5 dp in pixels, a gate that needs interaction
                // enabled and an attached swatch, and handlers for start, move, finish and cancel.
                studioDirectDrag(false, { 5.dp.toPx() },
                    { interactionEnabled && layout?.isAttached == true },
                    { start.value?.invoke(card) },
                    { point ->
                        val source = layout?.takeIf { it.isAttached }
                        // If the swatch has left the layout mid-drag, the drag is cancelled
                        // instead of reporting a position.
                        if (source != null) drag.value?.invoke(card, source.localToRoot(point)) else cancel.value?.invoke()
                    },
                    { finish.value?.invoke() },
                    { cancel.value?.invoke() })
            }), contentAlignment = Alignment.Center) {
            // The selected card gets a 3 dp border in the primary color; all other cards get a 1
            // dp gray border.
            Box(Modifier.size(32.dp).background(Color(card.rgb()), CircleShape)
                .border(if (card == selected) 3.dp else 1.dp,
                        if (card == selected) MaterialTheme.colorScheme.primary else Color.Gray, CircleShape))
        }
    }
    // The add button is not gated by interactionEnabled.
    if (wrapped) Box(Modifier.size(44.dp).clickable { adding.value = true }
        .semantics { contentDescription = "添加色卡" }, contentAlignment = Alignment.Center) {
        Box(Modifier.size(30.dp).border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.25f), CircleShape),
            contentAlignment = Alignment.Center) {
            Text("+", color = MaterialTheme.colorScheme.primary, fontSize = 23.sp)
        }
    }
    else TextButton(onClick = { adding.value = true }) { Text("+") }
    // Wrapped mode places its manage button in StudioColorCards, after the FlowRow.
    if (!wrapped) TextButton(onClick = { editing.value = true }) { Text("管") }
}
