/*
 * Renders one card for a Compose lazy list: a fixed title and subtitle about BLE advertising
 * control, a caller-supplied status line, and two buttons. The class stores the status text and
 * two click callbacks, and calling it with a LazyItemScope draws the card. The callbacks go
 * straight to the buttons, so all broadcasting work stays with the caller. Status is a constructor
 * value, so showing a new status needs a new instance.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class BraceletBroadcastItem(
    private val status: String,
    private val onCheck: () -> Unit,
    private val onStop: () -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) = with(itemScope) {
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(ink)
                .padding(18.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Round badge: a 48dp circle tinted with the theme surface color at 16% alpha,
                    // holding a white 28dp icon.
                    Box(
                        Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.16f)),
                        contentAlignment = Alignment.Center
                    ) {
                        PartyWirelessIcon(Modifier.size(28.dp), Color.White)
                    }
                    // weight(1f) gives this column the row width left after the 48dp badge and
                    // 12dp gap, so the subtitle wraps instead of overflowing.
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The title reads "JJ20 broadcast control".
                        Text("JJ20 广播控制", color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                        // The subtitle says bracelet colors sync through this device's BLE
                        // advertising and can be sent once the connection conditions are met.
                        Text("通过本机 BLE 广播同步手环颜色，连接条件满足后即可发送。", color = Color.White.copy(alpha = 0.78f), fontSize = 12.sp, lineHeight = 17.sp)
                    }
                }

                // Status text is shown exactly as passed in, in bold light purple.
                Text(status, color = Color(0xFFEBD9FF), fontSize = 13.sp, fontWeight = FontWeight.Bold, lineHeight = 18.sp)
                // Both buttons use weight(1f), so they split the row width equally around the 10dp
                // gap.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // The labels read "self-check vectors" and "stop broadcast".
                    CapsuleButton("自检向量", Modifier.weight(1f), accent = true, onClick = onCheck)
                    CapsuleButton("停止广播", Modifier.weight(1f), accent = true, onClick = onStop)
                }
            }
        }
    }
}
