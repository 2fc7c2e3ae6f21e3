/*
 * Closed set of immutable operation values; the interface is sealed, so a when over it can cover
 * every case without an else branch.
 */
package com.belnefen.lightcontrol.protocol

sealed interface A3Operation {
    /**
     * Fixed, Canvas and Program each default brightness to 15, whereas A3Microphone defaults to
     * 30.
     */
    data class Fixed(
        val pattern: Int,
        val foreground: LightRgbColor,
        val background: LightRgbColor,
        val speed: Int,
        val reversed: Boolean,
        val brightness: Int = 15
    ) : A3Operation

    data class Canvas(
        val colors: List<LightRgbColor>,
        val mode: Int,
        val speed: Int,
        val reversed: Boolean,
        val brightness: Int = 15
    ) : A3Operation

    data class Program(
        val steps: List<A3Step>,
        val brightness: Int = 15
    ) : A3Operation

    /**
     * Pairs a base layout with the new value, as TimerChange and RemotePolicy also carry a base.
     */
    data class LayoutChange(
        val base: A3Layout,
        val value: A3Layout
    ) : A3Operation

    data class Microphone(
        val value: A3Microphone
    ) : A3Operation

    data object PowerOn : A3Operation

    data class TimerChange(
        val base: List<A3TimerSlot>,
        val index: Int,
        val replacement: A3TimerSlot
    ) : A3Operation

    data class RemotePolicy(
        val base: Int,
        val value: Int
    ) : A3Operation
}
