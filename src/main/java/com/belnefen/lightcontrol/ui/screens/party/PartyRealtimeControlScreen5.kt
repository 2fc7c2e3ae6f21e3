/*
 * Builds the party lighting console screen as a composable extension on BoxWithConstraintsScope,
 * so it can read maxWidth when picking a layout. A scrolling column stacks a top bar, a decorative
 * gradient banner, a device panel, the color section, the effects and programs section, a message
 * panel and, when present, a journal message. Apart from the width test and the journal text, the
 * state holders, the JSONObject channel, the session and the coroutine scope are not read here.
 * They are passed unchanged to partyRealtimeControlScreenColors and
 * partyRealtimeControlScreenEffectsAndPrograms, so both sections share the same color, effect,
 * period and takeover state and send through one channel.
 */
package com.belnefen.lightcontrol.ui.screens.party

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnefen.lightcontrol.IosTopBar
import com.belnefen.lightcontrol.MineIcon
import com.belnefen.lightcontrol.MineLineIcon
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession
import com.belnefen.lightcontrol.data.party.PartyRealtimeView
import com.belnefen.lightcontrol.devices.PartyDevicePresentation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

import org.json.JSONObject

/**
 * This must run inside a BoxWithConstraints because the layout choice reads maxWidth from that
 * receiver; the caller owns every state holder and the scope, and this function only forwards most
 * of them.
 */
@Composable
internal fun BoxWithConstraintsScope.partyRealtimeControlScreen5(
    onBack: () -> Unit,
    onChooseDevice: () -> Unit,
    devicePresentation: PartyDevicePresentation,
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
    session: PartyRealtimeSession,
    busyDelegate: MutableState<Boolean>,
    messageDelegate: MutableState<String>,
    scope: CoroutineScope
) {
    // Side-by-side columns on wide screens
    val wide = maxWidth >= 1000.dp
    // The column scrolls, so its children get an unbounded height; the banner's fixed 116 dp
    // height is what keeps its fillMaxSize canvas and row finite.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The top bar carries the title and calls onBack.
        IosTopBar("灯光控台", onBack)
        // The clip comes before the background, so the gradient and the circles drawn by the
        // canvas are both cut at the 24 dp rounded corners.
        Box(
            modifier = Modifier.fillMaxWidth().height(116.dp).clip(RoundedCornerShape(24.dp)).background(
                Brush.linearGradient(
                    listOf(
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.95f),
                        MaterialTheme.colorScheme.secondary.copy(alpha = 0.82f),
                        Color(0xD150B8FA)
                    )
                )
            ),
            contentAlignment = Alignment.TopStart
        ) {
            Canvas(Modifier.fillMaxSize()) {
                // The filled circle is centered 10 dp below the top edge at 82% of the width, and
                // its 59 dp radius runs past the top edge. At a 360 dp wide banner the center
                // lands at 295.2 dp, and the clip trims the overflow.
                drawCircle(Color.White.copy(alpha = 0.24f), 59.dp.toPx(), Offset(size.width * 0.82f, 10.dp.toPx()))
                // This outlined ring is centered on the bottom edge at 16% of the width, so only
                // its upper half shows inside the banner.
                drawCircle(
                    color = Color.White.copy(alpha = 0.28f),
                    radius = 44.dp.toPx(),
                    center = Offset(size.width * 0.16f, size.height),
                    style = Stroke(width = 2.dp.toPx())
                )
            }
            // The row comes after the canvas in the Box, so the icon and the text draw on top of
            // the circles.
            Row(
                modifier = Modifier.fillMaxSize().padding(18.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The 58 dp translucent round badge centers a 28 dp white icon.
                Box(
                    modifier = Modifier.size(58.dp).background(Color.White.copy(alpha = 0.22f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    MineLineIcon(MineIcon.Wand, modifier = Modifier.size(28.dp), color = Color.White)
                }
                // These are two lines of greeting text, the first larger and bolder than the
                // second.
                Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text("你已进入控台", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                    Text("欢迎你，今晚的灯光师", color = Color.White.copy(alpha = 0.82f), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // The device panel gets onChooseDevice and devicePresentation and none of the shared
        // control state.
        PartyPanel { partyRealtimeControlScreen5_2(onChooseDevice, devicePresentation) }
        // At exactly 1000 dp the screen uses two columns; at 999 dp the sections stack.
        if (wide) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                // The weights split the width that remains after padding and the gap. At 1000 dp
                // that is 1000 − 36 − 16 = 948 dp, giving about 521.4 dp on the left and 426.6 dp
                // on the right.
                Column(
                    modifier = Modifier.weight(0.55f),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    partyRealtimeControlScreenColors(
                        colorDelegate,
                        stateDelegate,
                        changes,
                        effectDelegate,
                        periodDelegate,
                        confirmTakeoverDelegate,
                        favoritesDelegate,
                        favoriteNameDelegate,
                        favoriteDialogDelegate,
                        favoriteDeleteDelegate
                    )
                }
                // The right column holds the effects and programs section, which alone receives
                // the session, the busy and message states, and the scope.
                Column(
                    modifier = Modifier.weight(0.45f),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    partyRealtimeControlScreenEffectsAndPrograms(
                        session,
                        periodDelegate,
                        stateDelegate,
                        changes,
                        colorDelegate,
                        effectDelegate,
                        confirmTakeoverDelegate,
                        busyDelegate,
                        messageDelegate,
                        scope
                    )
                }
            }
        } else {
            // On narrow screens the same two calls, with the same arguments, stack in the outer
            // column and take its 12 dp spacing.
            partyRealtimeControlScreenColors(
                colorDelegate,
                stateDelegate,
                changes,
                effectDelegate,
                periodDelegate,
                confirmTakeoverDelegate,
                favoritesDelegate,
                favoriteNameDelegate,
                favoriteDialogDelegate,
                favoriteDeleteDelegate
            )
            partyRealtimeControlScreenEffectsAndPrograms(
                session,
                periodDelegate,
                stateDelegate,
                changes,
                colorDelegate,
                effectDelegate,
                confirmTakeoverDelegate,
                busyDelegate,
                messageDelegate,
                scope
            )
        }
        // The message panel reads messageDelegate, the same state the effects section receives,
        // together with the current view.
        PartyPanel { partyRealtimeControlScreen5_4(messageDelegate, stateDelegate) }
        // The view is read through partyRealtimeControlScreenLambda9 twice. The error-colored text
        // appears only when journalMessage has a non-whitespace character.
        if (partyRealtimeControlScreenLambda9(stateDelegate).journalMessage.isNotBlank()) {
            Text(
                partyRealtimeControlScreenLambda9(stateDelegate).journalMessage,
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp
            )
        }
    }
}
