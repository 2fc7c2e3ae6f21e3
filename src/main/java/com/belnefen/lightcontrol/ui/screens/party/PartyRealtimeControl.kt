package com.belnefen.lightcontrol.ui.screens.party

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.CapsuleButton
import com.belnefen.lightcontrol.PartyConsoleColorDot
import com.belnefen.lightcontrol.PartySegment
import com.belnefen.lightcontrol.PartyTextInput
import com.belnefen.lightcontrol.PartyWhiteCard
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession
import com.belnefen.lightcontrol.data.party.PartyRealtimeView
import com.belnefen.lightcontrol.devices.PartyDevicePresentation
import com.belnefen.lightcontrol.ink
import com.belnefen.lightcontrol.muted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The room's light console: the owner's colour, effect and program changes go to the room channel. */
@Composable
internal fun PartyRealtimeControlScreen(
    session: PartyRealtimeSession,
    devicePresentation: PartyDevicePresentation,
    onBack: () -> Unit,
    onChooseDevice: () -> Unit,
) {
    val context = LocalContext.current
    val preferences = remember { context.getSharedPreferences("party_console", Context.MODE_PRIVATE) }
    val state = session.view.collectAsState()
    val color = remember { mutableIntStateOf(state.value.state?.color?.takeIf { it != 0 } ?: PARTY_COLORS.first().second) }
    val effect = remember { mutableIntStateOf(state.value.state?.effect ?: 0) }
    val period = remember { mutableFloatStateOf((state.value.state?.period ?: 1000).toFloat()) }
    val confirmTakeover = remember { mutableStateOf(false) }
    val favorites = remember { mutableStateOf(preferences.getStringSet("favorites", emptySet()).orEmpty()) }
    val favoriteName = remember { mutableStateOf("") }
    val favoriteDialog = remember { mutableStateOf(false) }
    val favoriteDelete = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val changes = remember { Channel<JSONObject>(Channel.CONFLATED) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(favorites.value) { preferences.edit().putStringSet("favorites", favorites.value).apply() }
    LaunchedEffect(session) { session.refreshLibrary() }
    // One change at a time reaches the room; a program that is playing asks to be stopped first.
    LaunchedEffect(changes) {
        for (change in changes) {
            busy.value = true
            session.perform("color", change) { error ->
                busy.value = false
                message.value = error ?: "灯光已下发到房间"
                if (error == "请先确认停止当前节目") confirmTakeover.value = true
            }
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        partyRealtimeControlScreen5(
            onBack, onChooseDevice, devicePresentation, color, state, changes, effect, period, confirmTakeover,
            favorites, favoriteName, favoriteDialog, favoriteDelete, session, busy, message, scope,
        )
    }
}

/** The console's colours, named. */
internal val PARTY_COLORS = listOf(
    "玫红" to 0xFF2D95, "烈焰" to 0xFF3B30, "暖金" to 0xFFC21A, "荧绿" to 0x34C759,
    "冰蓝" to 0x32ADE6, "深海" to 0x2F5BFF, "星紫" to 0x8B5CF6, "纯白" to 0xFFFFFF,
)

private val PARTY_EFFECTS = listOf("常亮", "闪烁", "呼吸")

/** A section of the console. */
@Composable
internal fun PartyPanel(content: @Composable ColumnScope.() -> Unit) = PartyWhiteCard(content = content)

/** The light this phone shows the room on, and the way to choose another. */
@Composable
internal fun partyRealtimeControlScreen5_2(onChooseDevice: () -> Unit, devicePresentation: PartyDevicePresentation) {
    Text("本机灯光", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    Text(devicePresentation.title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    Text(devicePresentation.detail, color = muted, fontSize = 12.sp)
    CapsuleButton(devicePresentation.action, onClick = onChooseDevice)
}

/** The room's state as the channel last told it, and the answer to the last change. */
@Composable
internal fun partyRealtimeControlScreen5_4(messageDelegate: MutableState<String>, stateDelegate: State<PartyRealtimeView>) {
    val view = stateDelegate.value
    Text("房间状态", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(24.dp).background(view.state?.let { Color(0xFF000000 or it.color.toLong()) } ?: Color(0xFFBDB6C9), CircleShape))
        Text(if (view.connected) view.output else view.connection, color = ink, fontSize = 14.sp)
    }
    view.state?.let { room -> Text("${PARTY_EFFECTS.getOrElse(room.effect) { "效果 $it" }} · ${room.status}", color = muted, fontSize = 12.sp) }
    if (messageDelegate.value.isNotBlank()) Text(messageDelegate.value, color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
}

/** The room's view as the console reads it. */
internal fun partyRealtimeControlScreenLambda9(stateDelegate: State<PartyRealtimeView>): PartyRealtimeView = stateDelegate.value

private fun colorChange(color: Int, effect: Int, period: Float, takeover: Boolean = false) =
    JSONObject().put("c", color).put("e", effect).put("p", period.toInt()).also { if (takeover) it.put("takeover", true) }

/** Colours and saved favourites; a tap sends the colour with the chosen effect to the room. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun partyRealtimeControlScreenColors(
    colorDelegate: MutableIntState,
    stateDelegate: State<PartyRealtimeView>,
    changes: Channel<JSONObject>,
    effectDelegate: MutableIntState,
    periodDelegate: MutableFloatState,
    confirmTakeoverDelegate: MutableState<Boolean>,
    favoritesDelegate: MutableState<Set<String>>,
    favoriteNameDelegate: MutableState<String>,
    favoriteDialogDelegate: MutableState<Boolean>,
    favoriteDeleteDelegate: MutableState<String?>,
) {
    fun send(color: Int) {
        colorDelegate.intValue = color
        changes.trySend(colorChange(color, effectDelegate.intValue, periodDelegate.floatValue))
    }
    PartyPanel {
        Text("颜色", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            PARTY_COLORS.forEach { (name, color) ->
                PartyConsoleColorDot(name, Color(0xFF000000 or color.toLong()), colorDelegate.intValue == color) { send(color) }
            }
        }
        Text("收藏", color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // A favourite is kept as "name#RRGGBB"; a long list still wraps.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            favoritesDelegate.value.sorted().forEach { entry ->
                val color = entry.substringAfterLast('#').toIntOrNull(16) ?: return@forEach
                Box(Modifier.clickable { favoriteDeleteDelegate.value = entry }) {
                    PartyConsoleColorDot(entry.substringBeforeLast('#'), Color(0xFF000000 or color.toLong()), colorDelegate.intValue == color) { send(color) }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            CapsuleButton("收藏当前颜色", Modifier.weight(1f)) { favoriteDialogDelegate.value = true }
            if (favoritesDelegate.value.isNotEmpty()) CapsuleButton("管理收藏", Modifier.weight(1f)) {
                favoriteDeleteDelegate.value = favoritesDelegate.value.sorted().first()
            }
        }
        stateDelegate.value.state?.takeIf { it.hasProgram }?.let { Text("节目播放中，改颜色需先停止节目", color = muted, fontSize = 12.sp) }
    }
    if (favoriteDialogDelegate.value) AlertDialog(
        onDismissRequest = { favoriteDialogDelegate.value = false },
        confirmButton = {
            TextButton(enabled = favoriteNameDelegate.value.isNotBlank(), onClick = {
                favoritesDelegate.value += "${favoriteNameDelegate.value.trim().take(8)}#%06X".format(colorDelegate.intValue and 0xFFFFFF)
                favoriteNameDelegate.value = ""
                favoriteDialogDelegate.value = false
            }) { Text("保存") }
        },
        dismissButton = { TextButton({ favoriteDialogDelegate.value = false }) { Text("取消") } },
        title = { Text("收藏当前颜色") },
        text = { PartyTextInput(favoriteNameDelegate.value, { favoriteNameDelegate.value = it }, "收藏名称") },
    )
    favoriteDeleteDelegate.value?.let { entry ->
        AlertDialog(
            onDismissRequest = { favoriteDeleteDelegate.value = null },
            confirmButton = {
                TextButton({
                    favoritesDelegate.value -= entry
                    favoriteDeleteDelegate.value = null
                }) { Text("删除") }
            },
            dismissButton = { TextButton({ favoriteDeleteDelegate.value = null }) { Text("保留") } },
            title = { Text("删除收藏「${entry.substringBeforeLast('#')}」？") },
        )
    }
    if (confirmTakeoverDelegate.value) AlertDialog(
        onDismissRequest = { confirmTakeoverDelegate.value = false },
        confirmButton = {
            TextButton({
                confirmTakeoverDelegate.value = false
                changes.trySend(colorChange(colorDelegate.intValue, effectDelegate.intValue, periodDelegate.floatValue, takeover = true))
            }) { Text("停止并切换") }
        },
        dismissButton = { TextButton({ confirmTakeoverDelegate.value = false }) { Text("取消") } },
        title = { Text("停止当前节目？") },
        text = { Text("房间正在播放节目，切换为手动灯光会停止它。") },
    )
}

/** Effect and its speed, and the owner's programs: a tap plays one, or pauses the one playing. */
@Composable
internal fun partyRealtimeControlScreenEffectsAndPrograms(
    session: PartyRealtimeSession,
    periodDelegate: MutableFloatState,
    stateDelegate: State<PartyRealtimeView>,
    changes: Channel<JSONObject>,
    colorDelegate: MutableIntState,
    effectDelegate: MutableIntState,
    confirmTakeoverDelegate: MutableState<Boolean>,
    busyDelegate: MutableState<Boolean>,
    messageDelegate: MutableState<String>,
    scope: CoroutineScope,
) {
    val view = stateDelegate.value
    PartyPanel {
        Text("效果", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PARTY_EFFECTS.forEachIndexed { index, label ->
                PartySegment(label, effectDelegate.intValue == index, Modifier.weight(1f)) {
                    effectDelegate.intValue = index
                    changes.trySend(colorChange(colorDelegate.intValue, index, periodDelegate.floatValue))
                }
            }
        }
        Text("节奏 ${periodDelegate.floatValue.toInt()} ms", color = muted, fontSize = 12.sp)
        Slider(
            value = periodDelegate.floatValue,
            onValueChange = { periodDelegate.floatValue = it },
            valueRange = 200f..3000f,
            enabled = effectDelegate.intValue != 0,
            onValueChangeFinished = {
                changes.trySend(colorChange(colorDelegate.intValue, effectDelegate.intValue, periodDelegate.floatValue))
            },
        )
    }
    PartyPanel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("节目", Modifier.weight(1f), color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = session::refreshLibrary) { Text("刷新") }
        }
        if (view.library.isNotBlank()) Text(view.library, color = muted, fontSize = 12.sp)
        view.programs.forEach { item ->
            val current = view.state?.takeIf { it.hasProgram && it.programId == item.id }
            Row(
                Modifier.clickable(enabled = !busyDelegate.value) {
                    busyDelegate.value = true
                    scope.launch {
                        messageDelegate.value = try {
                            session.toggle(item)
                            ""
                        } catch (e: Exception) {
                            e.message ?: "节目操作未完成"
                        }
                        busyDelegate.value = false
                    }
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(item.program.name, Modifier.weight(1f), color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    when {
                        current?.status == "playing" -> "暂停"
                        current?.status == "paused" -> "继续"
                        item.id in view.ready -> "播放"
                        else -> "同步中"
                    },
                    color = MaterialTheme.colorScheme.primary, fontSize = 13.sp,
                )
            }
        }
        if (view.state?.hasProgram == true) CapsuleButton("停止节目", enabled = !busyDelegate.value) {
            busyDelegate.value = true
            session.perform("stop") { error ->
                busyDelegate.value = false
                messageDelegate.value = error ?: "节目已停止"
                confirmTakeoverDelegate.value = false
            }
        }
    }
}
