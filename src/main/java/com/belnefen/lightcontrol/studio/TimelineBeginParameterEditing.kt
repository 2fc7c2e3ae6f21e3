package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState

/**
 * Keeps the transport and the parameterCenter holder, then forwards each clip.
 */
private class TimelineBeginParameterEditing(
    private val transport: StudioTransport,
    private val parameterCenter: MutableState<Pair<Int, Int>?>,
) : (StudioClip) -> Unit {
    override fun invoke(clip: StudioClip) =
        beginParameterEditing(transport, parameterCenter, clip)
}
