/*
 * Moves scan callbacks onto the controller's main handler and acts on them only while
 * controller.scanGuard accepts this callback's token, so results from a superseded scan are
 * dropped.
 */
package com.belnefen.lightcontrol.ble

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

internal class ScanResultCallback(
    private val controller: NativeLightBleController,
    private val token: Long,
) : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        controller.mainHandler.post {
            if (controller.scanGuard.accepts(token)) {
                // A SecurityException ends the scan with a permission message. Other failures are
                // swallowed.
                runCatching { controller.handleScanResult(result) }
                    .onFailure { if (it is SecurityException) controller.finishScan("蓝牙权限已撤销，请重新允许后重试") }
            }
        }
    }

    /**
     * Batched results are replayed one by one. The callbackType of 0 is not read by onScanResult.
     */
    override fun onBatchScanResults(results: MutableList<ScanResult>) = results.forEach {
        onScanResult(0, it)
    }

    override fun onScanFailed(errorCode: Int) {
        controller.mainHandler.post {
            if (controller.scanGuard.accepts(token)) {
                // scanGuard.failure turns the error code into the message that finishScan reports.
                controller.finishScan(controller.scanGuard.failure(errorCode))
            }
        }
    }
}
