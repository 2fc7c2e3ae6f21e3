/*
 * Holds three decision values: Wait, Drag and Scroll.
 */
package com.belnefen.lightcontrol.studio

internal enum class StudioDragDecision { Wait, Drag, Scroll }
