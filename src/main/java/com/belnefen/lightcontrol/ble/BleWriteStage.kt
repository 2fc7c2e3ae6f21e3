/*
 * Write progress stages, each carrying a status message for display.
 */
package com.belnefen.lightcontrol.ble

enum class BleWriteStage(val message: String) {
    WAITING("正在发送，等待蓝牙写入确认"),
    CONFIRMED("最近一次蓝牙写入已确认"),
    SUBMITTED_WITHOUT_RESPONSE("最近一次写入已提交，设备不返回写入确认"),
}
