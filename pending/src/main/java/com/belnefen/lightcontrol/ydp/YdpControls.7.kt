package com.belnefen.lightcontrol.ydp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.GlassCard
import com.belnefen.lightcontrol.devices.DeviceProfileInfoPill
import com.belnefen.lightcontrol.ink
import org.json.JSONObject

@Composable
fun YdpDeviceDetailsContent(state: YdpState, onRefresh: () -> Unit, onFirmware: () -> Unit) {
    val device = state.section("device")
    val power = state.section("power")
    val light = state.section("light")
    val audio = state.section("audio")
    val input = state.section("input")
    val currentEffectTitle = ydpEffects.firstOrNull { it.kind == light.optString("effect") }?.title
    // Field and audio-driven modes take the label over the effect name. For manual or unknown
    // modes the matching effect title is used, with a fallback text when none matches.
    val currentLightMode = when (light.optString("mode")) {
        "rf-wsl", "field" -> "场控接管中"
        "audio", "voice" -> "声控律动"
        "romance" -> "罗曼模式"
        "manual", "host-frame" -> currentEffectTitle ?: "手动灯光"
        else -> currentEffectTitle ?: "待设备回传"
    }
    // The order of these checks matters. A not-ready state hides stale values, and a Boolean
    // hardware_full of true overrides any charge_state text, including "charging".
    val chargeState = when {
        !state.ready -> "待读取"
        power.opt("hardware_full") == true -> "已充满"
        power.optString("charge_state") == "full" -> "已充满"
        power.optString("charge_state") == "idle" -> "未充电"
        power.optString("charge_state") == "fault" -> "充电异常"
        power.optString("charge_state") == "charging" -> "充电中（电量为估算值）"
        else -> "状态未知"
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        GlassCard {
            Column {
                DeviceDetailsInfo("设备名称", state.name)
                DeviceDetailsInfo("设备序列号", deviceDetailsText(device, "serial", "sn", "serial_number"))
                DeviceDetailsInfo("设备型号", deviceDetailsText(device, "model", "device_model"))
                DeviceDetailsInfo("主控版本", deviceDetailsText(device, "ciu_fw", "main_fw", "main_version"))
                DeviceDetailsInfo("蓝牙版本", deviceDetailsText(device, "esp_fw", "ble_fw", "ble_version"))
                DeviceDetailsInfo("绑定状态", if (state.connected) "已连接当前设备" else "已记录，等待重连")
                DeviceDetailsInfo("当前模式", currentLightMode)
            }
        }
        GlassCard {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // The dot is green only when the power section was actually read while ready and
                // connected and gave a usable reading. Cached or unknown battery values stay
                // orange.
                val batteryColor = if (state.ready && state.connected && state.sectionReadAt["power"] != null && state.batteryText() != "未知") {
                    Color(0xFF34C759)
                } else {
                    Color(0xFFFF9500)
                }
                val signalText = if (state.ready) {
                    state.section("ble").opt("rssi")?.let { "$it dBm" } ?: "未回传"
                } else {
                    "待读取"
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    DeviceProfileInfoPill("电量", state.batteryText(), "battery", batteryColor, Modifier.weight(1f))
                    DeviceProfileInfoPill("信号", signalText, "signal", MaterialTheme.colorScheme.primary, Modifier.weight(1f))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    DeviceProfileInfoPill("充电状态", chargeState, "bolt", MaterialTheme.colorScheme.primary, Modifier.weight(1f))
                    DeviceProfileInfoPill("当前模式", currentLightMode, "sparkles", MaterialTheme.colorScheme.tertiary, Modifier.weight(1f))
                }
                val lockText = state.controlLock
                // An active control lock takes precedence over the disconnected red, so a lock
                // message is always orange.
                val lockColor = when {
                    lockText != null -> Color(0xFFFF9500)
                    !state.connected -> Color(0xFFFF3B30)
                    else -> Color(0xFF34C759)
                }
                Text(
                    lockText ?: "设备已就绪",
                    color = lockColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(lockColor.copy(alpha = 0.12f))
                        .heightIn(min = 28.dp)
                        .padding(horizontal = 10.dp, vertical = 5.dp)
                )
                if (state.error.isNotBlank()) Text(state.error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }
        }

        GlassCard {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("状态分组", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                val titles = listOf("设备信息", "灯光状态", "声控音频", "电源状态", "输入状态", "桥接状态", "蓝牙状态", "设备设置", "升级状态")
                // The titles are matched to sections by position. They must stay in the same order
                // as YdpSession.sections and have at least as many entries, or titles[index]
                // throws.
                YdpSession.sections.forEachIndexed { index, key ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(titles[index], color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text(
                            when {
                                // Read-this-session outranks cached. A section kept only from
                                // earlier state shows as cached until it is read again.
                                state.sectionReadAt[key] != null -> "已同步"
                                state.sections[key] != null -> "已缓存，等待刷新"
                                else -> "未回传"
                            },
                            color = ink.copy(alpha = 0.62f),
                            fontSize = 13.sp
                        )
                    }
                }
            }
        }

        GlassCard {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("连接诊断", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // Only a JSON Boolean matches true or false. A missing key or any other type shows
                // as not reported.
                val buttonState = when (input.opt("button_pressed")) {
                    true -> "按下中"
                    false -> "空闲"
                    else -> "未回传"
                }
                val buttonCount = input.opt("button_presses")?.toString() ?: "—"
                // "Enabled" additionally needs active == true. Enabled but inactive means waiting
                // for audio input.
                val audioState = when (audio.opt("enabled")) {
                    true -> if (audio.opt("active") == true) "已启用" else "待输入"
                    false -> "未启用"
                    else -> "未回传"
                }
                // Once the state is ready this reports the channel as ready without checking
                // connected. Before that, connected only means the link is being restored.
                val bleSignalState = when {
                    !state.ready -> if (state.connected) "连接恢复中" else "未连接"
                    else -> "通道就绪"
                }
                listOf(
                    "BLE连接" to bleSignalState,
                    "按键状态" to "$buttonState · $buttonCount 次",
                    "音频状态" to audioState,
                    "Z5颜色" to (input.opt("z5_color")?.toString() ?: "未回传"),
                    "最近灯光码" to "${input.opt("led_frames")?.toString() ?: "—"} 帧",
                    "电池电压" to "采样 ${power.opt("voltage_mv")?.toString() ?: "—"} mV · 滤波 ${power.opt("filtered_mv")?.toString() ?: "—"} mV"
                ).forEach { (name, value) ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(name, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.weight(1f))
                        Text(
                            value,
                            color = ink.copy(alpha = 0.62f),
                            fontSize = 13.sp,
                            textAlign = TextAlign.End,
                            modifier = Modifier.widthIn(max = 210.dp)
                        )
                    }
                }
            }
        }

        GlassCard {
            Column {
                Text("设备参数", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                DeviceDetailsInfo("声控灵敏度", "${audio.opt("sensitivity")?.toString() ?: "—"}%")
                DeviceDetailsInfo("麦克风输入", "${audio.opt("raw")?.toString() ?: "—"}")
                DeviceDetailsInfo("音频幅度", "${audio.opt("envelope")?.toString() ?: "—"}")
                DeviceDetailsInfo("单灯索引", "${light.opt("selected_pixel")?.toString() ?: "未选择"}")
                // Refreshing is blocked until the state is ready and while an update runs.
                OutlinedButton(onClick = onRefresh, modifier = Modifier.fillMaxWidth(), enabled = state.ready && !state.updating) { }
                Spacer(Modifier.height(10.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clip(CircleShape)
                        .background(Brush.horizontalGradient(listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.secondary, MaterialTheme.colorScheme.tertiary)))
                        .clickable(onClick = onFirmware),
                    contentAlignment = Alignment.Center
                ) {
                    // The same onFirmware callback serves both labels. While updating it is
                    // expected to show progress instead of starting a new check.
                    Text(
                        if (state.updating) "查看更新进度" else "固件检查",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        fontSize = 17.sp
                    )
                }
            }
        }
    }
}

/**
 * Keys are tried in order and the first non-blank value wins, e.g. {"serial":"", "sn":"A1"} gives
 * "A1". org.json returns JSONObject.NULL for an explicit JSON null, and its text is "null", so
 * that is skipped as well.
 */
private fun deviceDetailsText(device: JSONObject, vararg keys: String): String {
    for (key in keys) {
        val value = device.opt(key)?.toString()
        if (!value.isNullOrBlank() && value != "null") return value
    }
    return "未回传"
}

@Composable
private fun DeviceDetailsInfo(title: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.weight(1f))
        Text(
            value,
            color = ink.copy(alpha = 0.62f),
            fontSize = 13.sp,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1.2f)
        )
    }
}
