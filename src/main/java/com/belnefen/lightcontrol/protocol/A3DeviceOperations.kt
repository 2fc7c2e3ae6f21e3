/*
 * Classifies A3 operations by brightness carried, confirming query and whether they change light
 * output.
 */
package com.belnefen.lightcontrol.protocol

val A3Operation.outputBrightness: Int? get() = when (this) {
    is A3Operation.Fixed -> brightness
    is A3Operation.Canvas -> brightness
    is A3Operation.Program -> brightness
    else -> null
}

val A3Operation.confirmationQuery: A3Query? get() = when (this) {
    is A3Operation.Microphone -> A3Query.MICROPHONE
    is A3Operation.TimerChange -> A3Query.TIMERS
    is A3Operation.LayoutChange -> A3Query.LAYOUT
    is A3Operation.RemotePolicy -> A3Query.REMOTE
    else -> null
}

/**
 * Only timer, layout and remote-policy changes are excluded, so Microphone counts as controlling
 * output.
 */
val A3Operation.controlsOutput: Boolean get() = this !is A3Operation.TimerChange &&
        this !is A3Operation.LayoutChange && this !is A3Operation.RemotePolicy
