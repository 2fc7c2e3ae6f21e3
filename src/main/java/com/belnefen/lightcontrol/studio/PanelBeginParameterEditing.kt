package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState

/**
 * Forwards to the same beginParameterEditing as the timeline variant.
 */
private class PanelBeginParameterEditing(
    private val transport: StudioTransport,
    private val parameterCenter: MutableState<Pair<Int, Int>?>,
) : (StudioClip) -> Unit {
    override fun invoke(clip: StudioClip) =
        beginParameterEditing(transport, parameterCenter, clip)
}
