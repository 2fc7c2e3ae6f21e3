package com.belnefen.lightcontrol

/** The light screen's three panels. */
internal enum class LightPanelMode { Color, Effect, Rhythm }
