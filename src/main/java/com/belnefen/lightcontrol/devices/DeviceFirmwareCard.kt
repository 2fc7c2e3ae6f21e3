/*
 * Shows a Compose card that asks the firmware service whether firmware updates are available for
 * one device, identified by its protocol and Bluetooth name. Pressing the button sets `busy`,
 * launches a coroutine in the composition's scope and writes a status `message` built from the
 * result or from the error. While `busy` is true the button is disabled, a progress bar is shown
 * and the label changes. Because both state values are keyed on `protocol` and `bluetoothName`,
 * they go back to their initial values when either input changes.
 */
package com.belnefen.lightcontrol.devices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belnefen.lightcontrol.ydp.YdpFirmwareService
import com.belnefen.lightcontrol.ydp.YdpIdentity

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun DeviceFirmwareCard(
    protocol: String,
    bluetoothName: String
) {
    var busy by remember(protocol, bluetoothName) { mutableStateOf(false) }
    var message by remember(protocol, bluetoothName) {
        mutableStateOf("查询当前设备系列的固件服务状态")
    }
    val scope = rememberCoroutineScope()
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = "固件更新",
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                text = message,
                style = MaterialTheme.typography.bodyMedium
            )
            if (busy) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            OutlinedButton(
                enabled = !busy,
                onClick = {
                    busy = true
                    scope.launch {
                        try {
                            val availability = YdpFirmwareService().availability(
                                YdpIdentity(protocol, bluetoothName, "", "")
                            )
                            // The branches are checked in order. An unsupported series is reported
                            // before publication is checked, and the transport matters only when
                            // the series is both supported and published.
                            message = availability.series + "：" + when {
                                !availability.supported -> "该系列暂不支持固件升级"
                                !availability.published -> "尚未发布可用固件"
                                availability.transport == "ydp-secure-v1" -> "请连接设备并读取完整状态后，进入专用固件更新页面"
                                else -> "已配置固件服务，当前设备连接尚未提供可用的升级通道"
                            }
                        } catch (error: CancellationException) {
                            // Cancellation is rethrown so that a cancelled query, such as one
                            // whose scope ends when the card leaves composition, is not shown as a
                            // failure message.
                            throw error
                        } catch (error: Exception) {
                            // The fallback text is used only when the exception carries no
                            // message.
                            message = error.message ?: "固件目录读取失败，请重试"
                        } finally {
                            // This runs on success, error and cancellation, so the button always
                            // becomes usable again.
                            busy = false
                        }
                    }
                }
            ) {
                Text(if (busy) "正在查询" else "查询固件")
            }
        }
    }
}
