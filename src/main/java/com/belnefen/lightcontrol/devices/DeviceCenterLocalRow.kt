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
  // The account chip: blank when the device is not bound to the signed-in account.
  val account: String = "",
) {
  val statusText: String
    get() = status

  // A connected device that is a light-sync target is the one lighting.
  val lighting: Boolean
    get() = connected && selected

  val updateText: String
    get() = when {
      updating -> "正在更新"
      nearby -> "附近可连接"
      else -> "不在附近"
    }
}
