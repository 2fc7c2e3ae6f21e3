/*
 * Immutable snapshot of one device's connection, cached JSON sections and update progress; the
 * firmware policy and the control-lock reason are derived from it, checked in priority order.
 */
package com.belnefen.lightcontrol.ydp

import org.json.JSONObject

data class YdpState(val address: String, val name: String, val connected: Boolean = false, val ready: Boolean = false, val sections: Map<String, JSONObject> = emptyMap(), val sectionReadAt: Map<String, Long> = emptyMap(), val error: String = "", val phase: String = "idle", val progress: Float = 0f, val updating: Boolean = false) {
  /**
   * An unknown section yields a fresh empty JSONObject, so later opt reads return defaults.
   */
  fun section(name: String) = sections[name] ?: JSONObject()
  val policy: YdpFirmwarePolicy get() = YdpFirmwarePolicy.read(section("update"))
  /** Reason why controls are locked, or null when they may be used. */
  val controlLock: String? get() = when {
    !ready -> "等待设备连接"
    updating -> "固件升级中"
    // Locks until both sections have been read and every target reports a positive version; Main
    // reads "ciu_fw", other targets "esp_fw".
    sectionReadAt["update"] == null || sectionReadAt["device"] == null ||
      YdpFirmwareTarget.entries.any { (YdpFirmwarePackage.deviceVersion(section("device").optString(if (it == YdpFirmwareTarget.Main) "ciu_fw" else "esp_fw"), it) ?: 0L) <= 0L }
      -> "设备状态尚未完整读取"
    !policy.permitsInstall -> "设备升级状态尚未确认"
    // Lowercased first, so "FIELD" also locks.
    section("light").optString("mode").lowercase() in listOf("field", "rf-wsl") -> "正在接收来自银河的信号"
    else -> null
  }
}
