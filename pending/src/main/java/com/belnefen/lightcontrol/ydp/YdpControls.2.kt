package com.belnefen.lightcontrol.ydp

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.LocalLightFavoriteAction
import kotlinx.coroutines.delay

@Composable
fun YdpEffectPanel(session: YdpSession) {
    val state by session.state.collectAsState(); val scope = rememberCoroutineScope()
    // Keyed on session, so switching sessions resets these values.
    var category by remember(session) { mutableStateOf("罗曼心跳") }
    var pending by remember(session) { mutableStateOf("") }
    var selected by remember(session) { mutableStateOf("") }
    var holdUntil by remember(session) { mutableLongStateOf(0L) }
    val saveFavorite = LocalLightFavoriteAction.current
    var saved by remember { mutableStateOf("") }
    // Wait until the hold time has passed, then follow the effect reported by the device.
    LaunchedEffect(state.section("light").toString(), holdUntil) {
        // Restarts whenever the light section or holdUntil changes, cancelling any wait still
        // running. A hold 1500 ms ahead waits 1500 ms; a hold already past gives a negative value
        // clamped to 0, so the device's effect is taken at once.
        delay((holdUntil - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
        selected = state.section("light").optString("effect")
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // Each title is also the value matched against effect categories when filtering the
            // grid.
            listOf("罗曼心跳", "能量光波", "明日重生").forEach { title ->
                FilterChip(category == title, { category = title }, { Text(title, fontSize = 12.sp) }, modifier = Modifier.weight(1f))
            }
        }
        state.controlLock?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        // weight(1f) gives the grid the leftover height, keeping the button and error text below
        // it on screen.
        LazyVerticalGrid(GridCells.Fixed(4), modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val items = ydpEffects.filter { it.category == category }
            // Keys must be unique within the grid, so two effects sharing a kind in one category
            // would fail.
            items(items.size, key = { items[it].kind }) { index ->
                YdpEffectItem(items, index, pending, scope, session, selected, holdUntil, state)
            }
        }
        if (selected.isNotBlank()) { TextButton(onClick = { saveCurrentEffect(saveFavorite, selected, saved) }) { Text(if (selected == saved) "已收藏当前特效" else "收藏当前特效") } }
        if (state.error.isNotBlank()) Text(state.error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
    }
}
