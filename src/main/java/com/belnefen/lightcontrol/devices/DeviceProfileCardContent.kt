/*
 * Draws a device's profile card in two parts. A composable extension draws the header: a tappable
 * circular avatar, a busy bar, a status message, the device name and a rename button. It reads and
 * writes MutableState values that the caller owns. Tapping the avatar only raises the
 * avatarOptions flag. The rename button fills in the name and then sets the renaming flag. A class
 * of the same name holds a device record, its optional A3Identity and some callbacks. Its
 * ColumnContent then draws the info rows, an optional light-structure row, the battery and signal
 * pills, and a protocol-update row whose state comes from the protocolStatus text.
 */
package com.belnefen.lightcontrol.devices

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundAsset
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundCanvas
import com.belnefen.lightcontrol.ui.screens.settings.nativeMix
import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import com.belnefen.lightcontrol.protocol.A3Identity
import kotlin.text.startsWith

/**
 * Draws the card header inside the caller's column. Every flag here is shared caller state: this
 * code sets avatarOptions, name and renaming, and only reads busy and message. The row content of
 * the rename button comes in through renameContent.
 */
@Composable
internal fun ColumnScope.DeviceProfileCardContent(
    avatarOptions: MutableState<Boolean>,
    name: MutableState<String>,
    record: RememberedDevice,
    renaming: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    bitmap: ImageBitmap?,
    avatar: HomeBackgroundAsset?,
    message: MutableState<String>,
    renameContent: @Composable RowScope.() -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The avatar is 104 dp. Its tap is turned off while busy.value is true, so a running
        // operation cannot open the avatar options.
        Box(
            modifier = Modifier
                .size(104.dp)
                .clickable(enabled = !busy.value) { avatarOptions.value = true },
        ) {
            // The custom avatar is drawn only when both bitmap and avatar are non-null. If either
            // is missing, the gradient placeholder is shown instead.
            if (bitmap != null && avatar != null) {
                HomeBackgroundCanvas(
                    bitmap,
                    avatar,
                    Modifier
                        .fillMaxSize()
                        .clip(CircleShape)
                        .border(3.dp, Color.White.copy(alpha = 0.85f), CircleShape),
                )
            } else {
                // The placeholder is a circle with a gradient from primary to tertiary and the
                // same white border as the image avatar, so both forms look alike.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape)
                        .background(
                            Brush.linearGradient(
                                listOf(
                                    MaterialTheme.colorScheme.primary.copy(alpha = 0.92f),
                                    MaterialTheme.colorScheme.tertiary.copy(alpha = 0.78f),
                                )
                            )
                        )
                        .border(3.dp, Color.White.copy(alpha = 0.85f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    DeviceProfileSymbol("sparkles", Color.White, Modifier.size(42.dp))
                }
            }
            // Camera badge hinting that the avatar can be changed
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(32.dp)
                    .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.72f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                DeviceProfileSymbol("camera", Color.White, Modifier.size(16.dp))
            }
        }
        // The same busy flag that turns off the avatar tap also shows this full-width progress
        // bar.
        if (busy.value) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // A blank or whitespace-only message draws nothing. The polite live region lets
        // accessibility services announce a new message without cutting into current speech.
        if (message.value.isNotBlank()) {
            Text(
                text = message.value,
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { liveRegion = LiveRegionMode.Polite },
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp,
            )
        }
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // This shows record.displayName, not the name state, so an edit in progress does not
            // change the title.
            Text(
                text = record.displayName,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 26.sp,
            )
            // This is a fixed hint line shown in a muted colour at 58 percent alpha.
            Text(
                text = "\u70b9\u51fb\u5934\u50cf\u53ef\u4ece\u76f8\u518c\u6216\u5185\u7f6e\u5e94\u63f4\u68d2\u56fe\u6807\u4e2d\u9009\u62e9",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.58f),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 16.sp,
            )
        }
        // Dark themes get a tinted button surface, light themes a translucent white one
        val buttonBackground = if (MaterialTheme.colorScheme.background.luminance() < 0.3f) {
            // The background luminance picks the branch. For example, a background with luminance
            // 0.05 is below 0.3, so the dark base colour, primary and the weight 0.1 go to
            // nativeMix, and the result gets alpha 0.92. A white background, with luminance 1.0,
            // takes the translucent white branch.
            nativeMix(Color(0.135f, 0.125f, 0.19f), MaterialTheme.colorScheme.primary, 0.1f).copy(alpha = 0.92f)
        } else {
            Color.White.copy(alpha = 0.76f)
        }
        // The click first copies the current displayName into name and only then sets renaming.
        // The editor that the renaming flag controls therefore starts from the saved name, not
        // from an earlier edit that was abandoned.
        TextButton(
            onClick = {
                name.value = record.displayName
                renaming.value = true
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .background(buttonBackground, CircleShape),
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
            content = renameContent,
        )
    }
}

/**
 * Holds one device's data and callbacks for ColumnContent. All values are fixed at construction,
 * so new status, signal or connection values need a new instance.
 */
internal class DeviceProfileCardContent(
    private val record: RememberedDevice,
    private val a3Identity: A3Identity?,
    private val canManageStructure: Boolean,
    private val context: Context,
    private val connected: Boolean,
    private val protocolStatus: String,
    private val onStructure: () -> Unit,
    private val signal: String,
    private val onProtocols: () -> Unit,
    private val onAdvancedProtocol: () -> Unit
) {
    /**
     * Draws the details rows in order: identity rows, the optional structure row, the battery and
     * signal pills, the connection state and the protocol update. Every text comes from the
     * constructor values at the moment of composition.
     */
    @Composable
    fun ColumnScope.ColumnContent() {
        DeviceProfileInfoRow("设备名称", record.displayName)
            DeviceProfileInfoRow(
                "设备序列号",
                when {
                    // The serial row never shows a real value. It shows one fixed text when an
                    // A3Identity is present and another when it is absent.
                    a3Identity != null -> "当前设备不支持"
                    else -> "尚未读取"
                }
            )
            DeviceProfileInfoRow(
                "设备型号",
                when {
                    a3Identity != null -> "LEDnetWF A3"
                    else -> "尚未读取"
                }
            )
            DeviceProfileInfoRow(
                "固件版本",
                when (val identity = a3Identity) {
                    null -> "尚未读取"
                    else -> "${identity.firmwareVersion} · 灯控 V${identity.ledVersion} · BLE ${identity.bleVersion}"
                }
            )

            // The structure row appears only when canManageStructure is true. On each composition
            // it builds a LightStructureStore from context and reads the entry for record.address.
            if (canManageStructure) {
                val structure = LightStructureStore(context).read(record.address)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 15.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(
                            "灯光结构",
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = when {
                                // The null case is checked first, so the later branches can safely
                                // read mode. The mode "single" gets a short label; any other mode
                                // shows ledCount and layoutTitle.
                                structure == null -> "未配置灯光结构"
                                structure.mode == "single" -> "单灯 · 基础特效"
                                else -> "多灯 · ${structure.ledCount} 灯珠 · ${structure.layoutTitle}"
                            },
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.56f),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    DeviceProfileAction("设置", onClick = onStructure)
                }
            }

            Row(
                Modifier
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The battery pill never shows a reading. Its text depends only on whether an
                // identity has been read.
                val batteryValue = if (a3Identity != null) "当前设备不支持" else "尚未读取"
                DeviceProfileInfoPill(
                    "电量",
                    batteryValue,
                    "battery",
                    Color(0xFF34C759),
                    Modifier.weight(1f)
                )
                // Signal is shown as given, with the primary colour. The two pills split the row
                // through equal weights of 1f.
                DeviceProfileInfoPill("信号", signal, "signal", MaterialTheme.colorScheme.primary, Modifier.weight(1f))
            }

            DeviceProfileInfoRow("连接状态", if (connected) "已连接" else "未连接")

            // The update state is taken only from the text prefix. For example, a status that
            // begins with "正在更新" gives true. That turns off the update button, shows the spinner
            // row and hides the raw status. Any other non-blank status is printed as it stands.
            val protocolUpdating = protocolStatus.startsWith("正在更新")
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 15.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text("协议更新", modifier = Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // A short tap calls onProtocols and a long press calls onAdvancedProtocol. Both
                // are blocked while protocolUpdating is true.
                DeviceProfileAction("更新协议", enabled = !protocolUpdating, onClick = onProtocols, onLongClick = onAdvancedProtocol)
            }
            // Exactly one of three things appears under the row: the spinner with its fixed
            // waiting text, the raw protocolStatus, or nothing when the status is blank.
            if (protocolUpdating) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    Text(
                        "正在从服务器更新协议，请耐心等待",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.58f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            } else if (protocolStatus.isNotBlank()) {
                Text(protocolStatus, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.58f), fontSize = 12.sp)
            }
    }
}
