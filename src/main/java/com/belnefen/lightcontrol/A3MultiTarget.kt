package com.belnefen.lightcontrol

/** Address and display name of one A3 light. */
data class A3MultiTarget(val address: String, val name: String)
