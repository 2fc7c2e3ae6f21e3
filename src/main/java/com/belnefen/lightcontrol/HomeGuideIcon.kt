package com.belnefen.lightcontrol

/**
 * The connection guide's icons on the home hero.
 */
internal enum class HomeGuideIcon { Stick, PhoneSignal, Phone }
