/*
 * Tracks whether a BLE scan is running and turns environment problems and scan failure codes into
 * user messages. begin hands out a generation token, and accepts and finish honour only the
 * current token while running, so callbacks from an earlier scan are ignored.
 */
package com.belnefen.lightcontrol.ble

import android.bluetooth.le.ScanCallback

class BleScanGuard {
    private var generation = 0L
    var running = false
        private set

    fun begin(): Long {
        // Calling begin while already running returns the same token rather than starting a new
        // generation.
        if (!running) {
            generation += 1
            running = true
        }
        return generation
    }

    fun accepts(token: Long): Boolean =
        running && token == generation

    fun finish(token: Long): Boolean {
        if (!accepts(token)) return false
        running = false
        return true
    }

    fun stop() {
        running = false
    }

    fun environment(permission: BlePermissionStatus, enabled: Boolean): String? =
        when {
            permission != BlePermissionStatus.GRANTED ->
                "蓝牙权限已撤销，请允许附近设备权限后重试"

            !enabled -> "蓝牙已关闭，请打开蓝牙后重试"
            else -> null
        }

    /**
     * Codes not listed fall back to a generic message that includes the raw code.
     */
    fun failure(code: Int): String = when (code) {
        ScanCallback.SCAN_FAILED_ALREADY_STARTED ->
            "扫描已占用，请稍后重新扫描"

        ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED ->
            "蓝牙扫描注册失败，请重新打开蓝牙后重试"

        ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED ->
            "当前设备不支持此蓝牙扫描方式"

        ScanCallback.SCAN_FAILED_INTERNAL_ERROR ->
            "蓝牙扫描服务异常，请稍后重试"

        ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES ->
            "蓝牙扫描资源不足，请关闭其他扫描后重试"

        ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY ->
            "扫描过于频繁，请稍后重试"

        else -> "蓝牙扫描失败（$code），请稍后重试"
    }
}
