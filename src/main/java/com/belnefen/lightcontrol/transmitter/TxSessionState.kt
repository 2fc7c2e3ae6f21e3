/*
 * Immutable snapshot of a transmitter session; every field has a default, so TxSessionState() is
 * the initial state, and data-class copy() produces changed states.
 */
package com.belnefen.lightcontrol.transmitter

/**
 * Null device, configuration and syncProfile mean that value is absent.
 */
data class TxSessionState(val device: TxState? = null,
                          val status: String = "请选择连接方式", val busy: Boolean = false, val ownsOutput: Boolean = false,
                          val configuration: TxConfiguration? = null,
                          val outputBusy: Boolean = false,
                          val connection: String = "", val syncProfile: String? = null,
                          val syncMask: Int = 0)
