package com.belnefen.lightcontrol.protocol

/** Light mode: SINGLE, MULTI, or SWITCHABLE. */
enum class LightMode { SINGLE, MULTI, SWITCHABLE }
