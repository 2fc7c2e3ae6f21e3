package com.belnefen.lightcontrol.devices

/**
 * A remembered device with its live connection, proximity and selection flags.
 */
internal data class DeviceCenterLocalRow(
  val record: RememberedDevice,
  val connected: Boolean,
  val nearby: Boolean,
  val selected: Boolean,
  val updating: Boolean,
  val status: String,
)
