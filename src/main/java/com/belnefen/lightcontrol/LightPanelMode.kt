package com.belnefen.lightcontrol

/**
 * File-private: only code in this file can use these modes.
 */
private enum class LightPanelMode { Color, Effect, Rhythm }
