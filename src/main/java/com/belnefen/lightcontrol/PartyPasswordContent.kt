/*
 * Renders the password step for joining a private party room and routes the entered code to a join
 * action. The class keeps its input in the caller's MutableState holders, so the typed password
 * and the dismissed status survive recomposition and are shared with the caller. Its composable
 * shows a padlock, the room name and a hint, then a four-digit input, any status text, and Clear
 * and Join buttons. The top-level composable reads app-wide state, picks the room to show and
 * hands it to PartyPasswordScreen. On submit, it re-checks the selected room and passes every
 * state holder to joinPartyRoom.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.content.Context
import android.os.Handler
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession
import com.belnefen.lightcontrol.data.party.PartyRepository

/**
 * Receives values, state holders and callbacks from its caller rather than owning any state;
 * joinStatus and visibleStatus are plain strings fixed for this instance, while the two
 * MutableState delegates are written back on each edit.
 */
internal class PartyPasswordContent(
    private val accent: Color,
    private val room: PartyRoomSummary?,
    private val onBack: () -> Unit,
    private val passwordDelegate: MutableState<String>,
    private val dismissedStatusDelegate: MutableState<String>,
    private val joinStatus: String,
    private val visibleStatus: String,
    private val busy: Boolean,
    private val onJoinRoom: (String) -> Unit
) {
    /**
     * Without a room, it shows the icon, a prompt and a back button; with a room, it adds the
     * password input, the status line and the action row.
     */
    @Composable
    fun ColumnScope.PartyPasswordContent() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .size(90.dp)
                    .background(accent.copy(alpha = 0.10f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                PartyPadlockIcon(Modifier.size(42.dp), accent = accent)
            }
            Text(
                room?.name ?: "请先选择私密房间",
                color = Ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Text(
                if (room == null) "从房间列表选择要加入的私密房间。" else "这是私密房间，输入房间密码后由服务器确认后进入。",
                color = Ink.copy(alpha = 0.62f),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
            // The return leaves the Column early, so the input, status and buttons are never
            // composed until a room is selected.
            if (room == null) {
                PartyGradientButton("返回房间列表", onClick = onBack)
                return@Column
            }
            // A paste of "12a345" is stored as "1234": non-digits are dropped first, then the
            // result is cut to four characters. Each edit also copies the joinStatus current at
            // that moment into dismissedStatusDelegate.
            PartyPasswordInput(
                password = passwordDelegate.value,
                onPasswordChange = { value ->
                    // Keep at most four digits and dismiss the current join status
                    passwordDelegate.value = value.filter(Char::isDigit).take(4)
                    dismissedStatusDelegate.value = joinStatus
                }
            )
            // Blank text draws nothing, so no empty Text takes up a gap in the spacedBy(18.dp)
            // layout.
            if (visibleStatus.isNotBlank()) {
                Text(
                    visibleStatus,
                    color = YaoPink,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Clearing acts like an edit: it empties the password and marks the current status
                // as dismissed. It is disabled while busy so the input cannot be wiped during a
                // join.
                TextButton(
                    onClick = {
                        passwordDelegate.value = ""
                        dismissedStatusDelegate.value = joinStatus
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(50.dp)
                        .background(accent.copy(alpha = 0.10f), CircleShape),
                    enabled = !busy
                ) {
                    Text("清空", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
                // Join is enabled only when not busy and the password has exactly four characters.
                // After the input filter, that means four digits, so "123" keeps the button off.
                // The label switches to the in-progress text while busy.
                PartyGradientButton(
                    if (busy) "进入中..." else "进入房间",
                    Modifier.weight(1f),
                    enabled = !busy && passwordDelegate.value.length == 4,
                    onClick = { onJoinRoom(passwordDelegate.value) }
                )
            }
        }
    }
}

/**
 * Adapts the app's shared state holders to PartyPasswordScreen: the status text and busy flag are
 * read on each recomposition, and going back sets the screen state to the room list.
 */
@Composable
internal fun PartyPasswordContent(
    reviewScreen: String,
    currentScreenState: MutableState<AppScreen>,
    context: Context,
    partyRealtime: PartyRealtimeSession,
    partyLightFollowCoordinator: PartyLightFollowCoordinator,
    authRepository: DefaultAuthRepository,
    partyRepository: PartyRepository,
    mainHandler: Handler,
    selectedPartyRoomState: MutableState<PartyRoomSummary?>,
    partyJoinStatusState: MutableState<String>,
    partyActionBusyState: MutableState<Boolean>,
    authSessionState: MutableState<AuthSessionSnapshot>,
    pendingPartyJoinRoomState: MutableState<PartyRoomSummary?>,
    pendingLoginReturnState: MutableState<AppScreen>,
    partyRoomGenerationState: MutableIntState,
    partyControlStatusState: MutableState<String>,
    partyRoomDetailStatusState: MutableState<String>,
    partyRoomsState: MutableState<List<PartyRoomSummary>>,
    partyRoomMembersState: MutableState<List<PartyRoomMember>>,
) {
    // The layout review screen shows a placeholder private room and ignores submissions.
    PartyPasswordScreen(
        room = if (reviewScreen == "party_password_layout") PartyRoomSummary("layout", "私密房间布局预览", "", true, 0, 10) else selectedPartyRoomState.value,
        statusText = partyJoinStatusState.value,
        onBack = { currentScreenState.value = AppScreen.PartyRoomList },
        onSubmit = { password ->
            if (reviewScreen != "party_password_layout") {
                // The selected room is read again when the user submits rather than captured at
                // composition, so the join targets whatever room is selected at that moment.
                val room = selectedPartyRoomState.value
                // With no room, the status is set first and the toast then shows that same text,
                // so the on-screen status and the toast match.
                if (room == null) {
                    partyJoinStatusState.value = "请先从房间列表选择私密房间"
                    Toast.makeText(context, partyJoinStatusState.value, Toast.LENGTH_SHORT).show()
                } else {
                    // Every shared state holder is passed through together with the chosen room
                    // and the four-digit password, so joinPartyRoom can update busy, status,
                    // session and navigation state itself.
                    joinPartyRoom(partyRealtime, partyLightFollowCoordinator, authRepository, partyRepository, partyActionBusyState, selectedPartyRoomState, authSessionState, partyJoinStatusState, pendingPartyJoinRoomState, pendingLoginReturnState, currentScreenState, partyRoomGenerationState, mainHandler, partyControlStatusState, partyRoomDetailStatusState, partyRoomsState, partyRoomMembersState, room, password)
                }
            }
        },
        busy = partyActionBusyState.value,
    )
}
