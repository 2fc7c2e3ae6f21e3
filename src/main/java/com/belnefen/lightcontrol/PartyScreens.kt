/*
 * Provides the shared inputs, labels, pills and badges for the party screens, plus three screens:
 * joining a private room by password, creating a room, and viewing a room. The small parts read
 * the accent from LocalPartyAccentColor, so a provider above them recolours them all at once. Each
 * screen keeps its typed text in remembered MutableState objects. It hands those same objects to a
 * content holder that draws the fields, then reads them back to check and submit. The room screen
 * also collects the realtime session's light feedback and redraws when it changes.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.data.party.PartyQuota
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession

/** The party screens' accent, used for cursors, icons and status text. */
internal val LocalPartyAccentColor = staticCompositionLocalOf { Color(0xFF8B5CF6) }

@Composable
internal fun PartyFieldLabel(text: String) {
    Text(text, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

/**
 * numeric only picks the default keyboardType, so a caller who passes keyboardType explicitly
 * overrides it. Only KeyboardType.NumberPassword masks the text; every other type,
 * KeyboardType.Password included, shows it plainly.
 */
@Composable
internal fun PartyTextInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    numeric: Boolean = false,
    keyboardType: KeyboardType = if (numeric) KeyboardType.Number else KeyboardType.Text,
) {
    val secret = keyboardType == KeyboardType.NumberPassword
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(18.dp))
            .padding(horizontal = 14.dp, vertical = 14.dp),
        textStyle = TextStyle(color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold),
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = SolidColor(LocalPartyAccentColor.current),
        decorationBox = { inner ->
            Box {
                // The placeholder and the inner field share one Box, so the inner text is drawn
                // over it, and the placeholder disappears as soon as value has a character.
                if (value.isEmpty()) Text(placeholder, color = ink.copy(alpha = 0.38f), fontSize = 15.sp)
                inner()
            }
        },
    )
}

/**
 * keyboardType is passed by name, so numeric stays false and this field's own Text default
 * replaces PartyTextInput's numeric-derived default.
 */
@Composable
internal fun PartyCreateRoomField(
    label: String,
    value: String,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    onValueChange: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PartyFieldLabel(label)
        PartyTextInput(value, onValueChange, placeholder, keyboardType = keyboardType)
    }
}

/**
 * A selected segment is a solid accent pill with white text; an unselected one is a 10% accent
 * tint with ink text. The whole pill takes the click.
 */
@Composable
internal fun PartySegment(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val accent = LocalPartyAccentColor.current
    Box(
        modifier = modifier
            .height(44.dp)
            .background(if (selected) accent else accent.copy(alpha = 0.10f), CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (selected) Color.White else ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/** The creation quota: what is left today, or loading, or the error with a retry. */
@Composable
internal fun PartyQuotaNotice(quota: PartyQuota, loading: Boolean, error: String, onRetry: () -> Unit) {
    val accent = LocalPartyAccentColor.current
    Row(
        modifier = Modifier.fillMaxWidth().background(accent.copy(alpha = 0.08f), RoundedCornerShape(16.dp)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            when {
                loading -> "正在读取创建名额…"
                error.isNotBlank() -> error
                else -> "今日可创建 ${quota.remaining}/${quota.limit} 间房间"
            },
            modifier = Modifier.weight(1f),
            color = if (error.isNotBlank() && !loading) MaterialTheme.colorScheme.error else ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        // Retry uses the same condition as the error colour, so it never shows while loading, even
        // if an old error string is still set.
        if (error.isNotBlank() && !loading) TextButton(onClick = onRetry) { Text("重试") }
    }
}

/** The notice field's placeholder, shown while the notice is empty. */
internal fun PartyNoticeDecoration(notice: MutableState<String>): @Composable (@Composable () -> Unit) -> Unit = { inner ->
    Box {
        // notice.value is read when the decoration is drawn, so the hint vanishes on the first
        // typed character and returns when the text is cleared.
        if (notice.value.isEmpty()) Text("写一句欢迎语，进入房间的人都会看到", color = ink.copy(alpha = 0.38f), fontSize = 15.sp)
        inner()
    }
}

/** Placeholder art: one solid rounded block in the accent colour. */
@Composable
internal fun PartyPadlockIcon(modifier: Modifier, accent: Color) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Box(Modifier.fillMaxWidth(0.7f).height(24.dp).background(accent, RoundedCornerShape(6.dp)))
    }
}

/** Four cells for a four-digit room password; the field itself takes the typing. */
@Composable
internal fun PartyPasswordInput(password: String, onPasswordChange: (String) -> Unit) {
    val accent = LocalPartyAccentColor.current
    BasicTextField(
        value = password,
        onValueChange = onPasswordChange,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
        // The typed digits stay unseen; the cells below show how many there are.
        textStyle = TextStyle(color = Color.Transparent),
        cursorBrush = SolidColor(Color.Transparent),
        decorationBox = { inner ->
            Box {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Cell index is filled when index < password.length, so "27" fills the first
                    // two. Nothing here caps the length; five or more digits still show just four
                    // filled cells.
                    repeat(4) { index ->
                        Box(
                            Modifier.size(52.dp).border(2.dp, if (index < password.length) accent else accent.copy(alpha = 0.25f), RoundedCornerShape(14.dp)),
                            contentAlignment = Alignment.Center,
                        ) { if (index < password.length) Box(Modifier.size(12.dp).background(Ink, CircleShape)) }
                    }
                }
                // matchParentSize lays the invisible field over the cells without changing the
                // Box's size, which the Row sets, so a tap on any cell lands on the field.
                Box(Modifier.matchParentSize()) { inner() }
            }
        },
    )
}

/**
 * compact narrows the side padding from 12dp to 8dp and the text from 14sp to 12sp. The icon is
 * 60% of iconSize, so the default 32dp gives about 19.2dp.
 */
@Composable
internal fun PartyCountBadge(text: String, compact: Boolean = false, iconSize: Dp = 32.dp) {
    val accent = LocalPartyAccentColor.current
    Row(
        modifier = Modifier.background(accent.copy(alpha = 0.10f), CircleShape).padding(horizontal = if (compact) 8.dp else 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PartyWirelessIcon(Modifier.size(iconSize * 0.6f), accent)
        Text(text, color = ink, fontSize = if (compact) 12.sp else 14.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun PartyMiniPill(text: String, icon: PartyMiniIcon) {
    val accent = LocalPartyAccentColor.current
    // Placeholder art: one dot whose shade tells the four kinds apart.
    val shade = when (icon) {
        PartyMiniIcon.People -> accent
        PartyMiniIcon.Unlock -> Color(0xFF2E9E6A)
        PartyMiniIcon.Lock -> Color(0xFFD9366A)
        PartyMiniIcon.Spark -> Color(0xFFF2A516)
    }
    Row(
        modifier = Modifier.background(Color.White, CircleShape).padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).background(shade, CircleShape))
        Text(text, color = ink, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun PartyConsoleColorDot(name: String, color: Color, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(modifier.clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The outer 36dp circle carries a 3dp ink ring only when selected. The 4dp padding leaves
        // a 28dp colour disc inside it.
        Box(Modifier.size(36.dp).border(if (selected) 3.dp else 0.dp, ink, CircleShape).padding(4.dp).background(color, CircleShape).size(28.dp))
        Text(name, color = ink, fontSize = 11.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
    }
}

/** Joining a private room: the four-digit password, checked by the server. */
@Composable
internal fun PartyPasswordScreen(
    room: PartyRoomSummary?,
    statusText: String,
    onBack: () -> Unit,
    onSubmit: (String) -> Unit,
    busy: Boolean,
) {
    // Both states are keyed on room?.id, so opening a different room clears the typed password and
    // the dismissed status. A null room is a key of its own.
    val password = remember(room?.id) { mutableStateOf("") }
    // A status the user has already answered by typing is not shown again.
    val dismissedStatus = remember(room?.id) { mutableStateOf("") }
    // Only a status equal to the stored dismissed value is hidden, so a new, different status from
    // the server shows again.
    val visibleStatus = if (statusText == dismissedStatus.value) "" else statusText
    // The content holder gets the raw statusText and the visibleStatus, as well as the mutable
    // password and dismissedStatus. It is then drawn inside the card through with(content).
    val content = PartyPasswordContent(LocalPartyAccentColor.current, room, onBack, password, dismissedStatus, statusText, visibleStatus, busy, onSubmit)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        IosTopBar("私密房间", onBack)
        GlassCard { with(content) { PartyPasswordContent() } }
    }
}

/** Creating a room within the day's quota; a guest is sent to sign in first. */
@Composable
internal fun PartyCreateRoomScreen(
    onBack: () -> Unit,
    status: String,
    quota: PartyQuota?,
    quotaLoading: Boolean,
    quotaError: String?,
    onRetryQuota: () -> Unit,
    busy: Boolean,
    currentUserLoggedIn: Boolean,
    onRefresh: () -> Unit,
    onOpenPartyPassword: () -> Unit,
    onCreate: () -> Unit,
    onCreateRoom: (String, Boolean, String?, Int, String) -> Unit,
) {
    // These states have no keys, so they survive recomposition but start afresh whenever the
    // screen leaves composition. Capacity starts as the text "20".
    val roomName = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val capacityText = remember { mutableStateOf("20") }
    val isPrivate = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf("") }
    // A missing quota becomes PartyQuota(0, 0, 0) and a null error becomes "", so the notice gets
    // plain values.
    val content = PartyCreateRoomGlassContent(
        quota ?: PartyQuota(0, 0, 0), quotaLoading, quotaError.orEmpty(), onRetryQuota, roomName, password,
        capacityText, status, isPrivate, MaterialTheme.colorScheme.outlineVariant, notice,
    )
    // False while the quota is null or has no rooms left, which keeps the create button disabled
    // until a quota with room to spare has loaded.
    val remaining = (quota?.remaining ?: 0) > 0
    // A private room needs exactly four password characters, and capacity must parse into 1..100.
    // "0", "101" and "abc" (parsed as 0) fail, while "100" passes.
    val complete = roomName.value.isNotBlank() && (!isPrivate.value || password.value.length == 4) &&
        (capacityText.value.toIntOrNull() ?: 0) in 1..100
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        IosTopBar("创建房间", onBack)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            CapsuleButton("刷新房间", Modifier.weight(1f), onClick = onRefresh)
            CapsuleButton("加入私密房间", Modifier.weight(1f), onClick = onOpenPartyPassword)
        }
        GlassCard { with(content) { Content() } }
        if (currentUserLoggedIn) {
            // enabled is false unless complete holds, and complete includes the capacity text
            // parsing into 1..100. The toInt below reads that same text.
            PartyGradientButton(if (busy) "创建中..." else "创建房间", enabled = !busy && remaining && complete) {
                // The arguments are the trimmed name, the privacy flag, the password or null for a
                // public room, the capacity and the trimmed notice. A password typed before
                // switching to public is dropped.
                onCreateRoom(
                    roomName.value.trim(), isPrivate.value, password.value.takeIf { isPrivate.value },
                    capacityText.value.toInt(), notice.value.trim(),
                )
            }
        } else {
            // A signed-out user gets onCreate instead, with no field checks.
            PartyGradientButton("登录后创建房间", onClick = onCreate)
        }
        if (status.isNotBlank()) Text(status, color = LocalPartyAccentColor.current, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/** A room's card, its live status and lights, and its members, with the owner's and member's actions. */
@Composable
internal fun PartyRoomInfoScreen(
    room: PartyRoomSummary?,
    isOwner: Boolean,
    statusText: String,
    realtime: PartyRealtimeSession,
    members: List<PartyRoomMember>,
    memberStatus: String,
    actionStatus: String,
    localDeviceName: String?,
    actionBusy: Boolean,
    layoutPreview: Boolean,
    onBack: () -> Unit,
    onRetryMembers: () -> Unit,
    onSettings: () -> Unit,
    onSafetyClick: () -> Unit,
    onDeviceClick: () -> Unit,
    onPartyControlClick: () -> Unit,
) {
    val accent = LocalPartyAccentColor.current
    // collectAsState is called with no initial value, so lightFeedback is a StateFlow, and each
    // new value recomposes the screen.
    val light by realtime.lightFeedback.collectAsState()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { IosTopBar("房间信息", onBack) }
        // For a missing room only the top bar and PartyRoomInfoItem are added, and the return
        // stops the remaining items from being added.
        if (room == null) {
            item { PartyRoomInfoItem(onBack, accent) }
            return@LazyColumn
        }
        // PartyRoomInfoGlassContent returns a composable that is applied to the card's own scope
        // through this.
        item { GlassCard { PartyRoomInfoGlassContent(room, isOwner, accent)(this) } }
        item {
            PartyWhiteCard {
                // The feedback value is widened to Long and or-ed with 0xFF000000, which forces
                // full alpha: 0x33AA55 becomes 0xFF33AA55.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The colour the room's lighting shows on this phone right now; grey before any.
                    Box(Modifier.size(36.dp).background(light?.let { Color(0xFF000000 or it.toLong()) } ?: Color(0xFFBDB6C9), CircleShape))
                    Column(Modifier.weight(1f)) {
                        Text(statusText, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text(localDeviceName?.let { "本机灯光：$it" } ?: "尚未连接灯光设备", color = muted, fontSize = 12.sp)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Switching devices is blocked only in layout preview. The lighting button is
                    // blocked only while an action is busy, and its label depends on isOwner.
                    CapsuleButton("切换设备", Modifier.weight(1f), enabled = !layoutPreview, onClick = onDeviceClick)
                    CapsuleButton(if (isOwner) "灯光控台" else "跟随灯光", Modifier.weight(1f), enabled = !actionBusy, accent = true, onClick = onPartyControlClick)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Settings appears only for the owner. Without it, the report button takes the
                    // full row.
                    if (isOwner) CapsuleButton("房间设置", Modifier.weight(1f), enabled = !actionBusy, onClick = onSettings)
                    CapsuleButton("屏蔽与举报", Modifier.weight(1f), enabled = !actionBusy, onClick = onSafetyClick)
                }
                if (actionStatus.isNotBlank()) Text(actionStatus, color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
        item {
            PartyWhiteCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The count is the size of the members list passed in, so it changes only when
                    // the caller supplies a new list.
                    Text("房间成员 ${members.size}", Modifier.weight(1f), color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    TextButton(onClick = onRetryMembers, enabled = !layoutPreview) { Text("刷新") }
                }
                if (memberStatus.isNotBlank()) Text(memberStatus, color = muted, fontSize = 12.sp)
                // Each member gets an accent-tinted dot, the name taking the spare width, and the
                // role text at the end.
                members.forEach { member ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(28.dp).background(accent.copy(alpha = 0.18f), CircleShape))
                        Text(member.name, Modifier.weight(1f), color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text(member.role, color = muted, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
