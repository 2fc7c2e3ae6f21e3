/*
 * Provides two overloads of ConnectionSelfCheckItem for a lazy list. The LazyListScope one adds a
 * single item that wraps ConnectionSelfCheckContent in a GlassPanel and forwards the five status
 * strings unchanged. The LazyItemScope one runs inside an existing item and draws a
 * troubleshooting panel with a heading, a hint, the scan status when present, and three buttons.
 * Neither holds state, and every action is a callback from the caller.
 */
package com.belnefen.lightcontrol.ui.screens.home

import com.belnefen.lightcontrol.ink
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

fun LazyListScope.ConnectionSelfCheckItem(
    blePermission: String,
    localNetworkStatus: String,
    microphoneStatus: String,
    photoStatus: String,
    cameraStatus: String
) {
    // item is called without a key, so the entry is tracked by its position in the list.
    item {
        GlassPanel {
            ConnectionSelfCheckContent(
                blePermission = blePermission,
                localNetworkStatus = localNetworkStatus,
                microphoneStatus = microphoneStatus,
                photoStatus = photoStatus,
                cameraStatus = cameraStatus
            )
        }
    }
}

// Troubleshooting panel of the self-check list: hints, last scan status and the recovery actions.
@Composable
internal fun LazyItemScope.ConnectionSelfCheckItem(
    scanStatus: String,
    onOpenSystemSettings: () -> Unit,
    onRequestPermissions: () -> Unit,
    onStartScan: () -> Unit,
) {
                        // Wrapped in GlassPanel, as the permission rows are in the other overload,
                        // and the column spaces its children 10 dp apart.
                        GlassPanel {
                            Column(
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                    ConnectionGlyph(ConnectionPermissionIcon.Info, true)
                                    Text("\u8fde\u63a5\u4e0d\u4e0a\u65f6\uff0c\u5148\u770b\u8fd9\u91cc", color = ink, fontSize = 15.sp, fontWeight = FontWeight.Black)
                                }
                                // Static hint in mutedText at 12 sp with a 17 sp line height, so
                                // wrapped lines keep even spacing.
                                Text(
                                    "\u5148\u68c0\u67e5\u84dd\u7259\u5f00\u5173\u3001\u5bf9\u5e94\u7cfb\u7edf\u6388\u6743\u3001\u8bbe\u5907\u5f00\u673a\u548c\u8ddd\u79bb\uff0c\u518d\u91cd\u65b0\u626b\u63cf\u3002\u9ea6\u514b\u98ce\u3001\u7167\u7247\u548c\u76f8\u673a\u4e0d\u5f71\u54cd\u666e\u901a\u84dd\u7259\u8fde\u63a5\u3002",
                                    color = mutedText,
                                    fontSize = 12.sp,
                                    lineHeight = 17.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                // The status line appears only when scanStatus has non-whitespace
                                // text and differs from the one literal compared here. A blank
                                // string or that literal leaves the panel with no status line, so
                                // the buttons move up.
                                if (scanStatus.isNotBlank() && scanStatus != "\u672a\u626b\u63cf") {
                                    Text(
                                        scanStatus,
                                        color = MaterialTheme.colorScheme.primary,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                }
                                // Both buttons use weight(1f) in this Row, so they split its width
                                // equally after the 10 dp gap, and each is fixed at 48 dp tall.
                                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                                    Button(
                                        onClick = onRequestPermissions,
                                        modifier = Modifier.weight(1f).height(48.dp),
                                        shape = RoundedCornerShape(22.dp),
                                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = Color.White),
                                    ) {
                                        // maxLines = 1 keeps the label on a single line when the
                                        // halved width is narrow.
                                        Text("\u6388\u6743", maxLines = 1, fontWeight = FontWeight.Bold)
                                    }
                                    // Surface-coloured with a 1 dp outline, which sets it apart
                                    // from the filled permission button beside it; taps go to
                                    // onStartScan.
                                    Button(
                                        onClick = onStartScan,
                                        modifier = Modifier.weight(1f).height(48.dp),
                                        shape = RoundedCornerShape(22.dp),
                                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.surface, contentColor = ink),
                                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                                    ) {
                                        Text("\u91cd\u65b0\u626b\u63cf", maxLines = 1, fontWeight = FontWeight.Bold)
                                    }
                                }
                                // The settings action sits below the pair at full width, with
                                // active and danger both passed false; taps go to
                                // onOpenSystemSettings.
                                ConnectionActionButton(
                                    label = "\u7cfb\u7edf\u8bbe\u7f6e",
                                    active = false,
                                    danger = false,
                                    modifier = Modifier.fillMaxWidth(),
                                    onClick = onOpenSystemSettings,
                                )
                            }
                        }
}
