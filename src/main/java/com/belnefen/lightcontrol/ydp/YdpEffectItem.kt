/*
 * Shows items[index] as one outlined button whose click handler comes from YdpEffectClick. The
 * button is disabled while the device holds a control lock or while any effect switch is pending.
 * Its content receives the latest state through rememberUpdatedState.
 */
package com.belnefen.lightcontrol.ydp

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/** One cell of the effect grid: the effect's glyph and title; a tap switches the device to it. */
@Composable
internal fun YdpEffectItem(
    items: List<YdpEffect>,
    index: Int,
    pending: MutableState<String>,
    scope: CoroutineScope,
    session: YdpSession,
    selected: MutableState<String>,
    holdUntil: MutableLongState,
    state: YdpState,
) {
    val effect = items[index]
    // Gives the content a State that always holds the newest state passed in.
    val panelState = rememberUpdatedState(state)
    OutlinedButton(
        onClick = YdpEffectClick(effect, scope, pending, session, selected, holdUntil),
        enabled = state.controlLock == null && pending.value.isEmpty(),
        shape = RoundedCornerShape(14.dp),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
    ) {
        EffectButtonContent(effect, selected, panelState, pending)
    }
}
