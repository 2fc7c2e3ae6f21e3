package com.belnefen.lightcontrol

/**
 * File-private, so only this file can use these guide icons.
 */
private enum class HomeGuideIcon { Stick, PhoneSignal, Phone }
