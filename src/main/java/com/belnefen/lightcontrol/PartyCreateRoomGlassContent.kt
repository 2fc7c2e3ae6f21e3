/*
 * Renders the form for creating a party room inside an existing column: a quota notice, name
 * field, public/private switch, an optional password field, capacity field, a multi-line notice
 * box with a counter, and an error line. Editable values live in MutableState holders owned by the
 * caller, so every edit made here writes straight back to the caller's state, which it later
 * reads. Quota, loading flag, errors and status arrive as plain values, so the caller must build a
 * new instance to show changes. Each input callback trims or filters text before storing it.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnefen.lightcontrol.data.party.PartyQuota

/**
 * Keeps no state of its own; it only bundles the caller's values and holders for Content to read
 * and write.
 */
internal class PartyCreateRoomGlassContent(
    private val quota: PartyQuota,
    private val quotaLoading: Boolean,
    private val quotaError: String,
    private val onRetryQuota: () -> Unit,
    private val roomName: MutableState<String>,
    private val password: MutableState<String>,
    private val capacityText: MutableState<String>,
    private val createStatus: String,
    private val isPrivate: MutableState<Boolean>,
    private val outline: Color,
    private val notice: MutableState<String>
) {
    /**
     * As a ColumnScope extension, Content can only be called inside a Column body; its inner
     * Column puts 16dp between sections.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            PartyQuotaNotice(
                quota = quota,
                loading = quotaLoading,
                error = quotaError,
                onRetry = onRetryQuota
            )
            // take(24) truncates without filtering, so pasting 30 characters keeps the first 24.
            PartyCreateRoomField(
                label = "房间名称",
                value = roomName.value,
                placeholder = "请输入房间名称",
                onValueChange = { roomName.value = it.take(24) }
            )
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                PartyFieldLabel("房间类型")
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Both segments read the single isPrivate flag, so exactly one shows as
                    // selected; weight(1f) gives each half the row.
                    PartySegment(
                        label = "公开",
                        selected = !isPrivate.value,
                        modifier = Modifier.weight(1f)
                    ) { isPrivate.value = false }
                    PartySegment(
                        label = "私密",
                        selected = isPrivate.value,
                        modifier = Modifier.weight(1f)
                    ) { isPrivate.value = true }
                }
            }
            // The password field leaves composition when the room is public, but password.value
            // keeps whatever was typed.
            if (isPrivate.value) {
                PartyCreateRoomField(
                    label = "房间密码",
                    value = password.value,
                    placeholder = "设置 4 位密码",
                    keyboardType = KeyboardType.NumberPassword,
                    onValueChange = { password.value = it.filter(Char::isDigit).take(4) }
                )
            }
            // Digits only, at most three, so "1a234" becomes "123"; values from 101 to 999 still
            // pass this filter.
            PartyCreateRoomField(
                label = "人数上限",
                value = capacityText.value,
                placeholder = "最多 100 人",
                keyboardType = KeyboardType.Number,
                onValueChange = { capacityText.value = it.filter(Char::isDigit).take(3) }
            )
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PartyFieldLabel("房间公告")
                // The notice box has a fixed 108dp height; its border alpha is 0.82 of the
                // outline's own alpha, so 0.5 becomes 0.41.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(108.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(MaterialTheme.colorScheme.surface)
                        .border(1.dp, outline.copy(alpha = outline.alpha * 0.82f), RoundedCornerShape(18.dp))
                        .padding(horizontal = 14.dp, vertical = 16.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // take(120) caps the notice, and the counter below reads the same state, so it
                    // stops at 120/120.
                    BasicTextField(
                        value = notice.value,
                        onValueChange = { notice.value = it.take(120) },
                        modifier = Modifier.fillMaxSize(),
                        textStyle = TextStyle(
                            color = ink,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 20.sp
                        ),
                        singleLine = false,
                        cursorBrush = SolidColor(LocalPartyAccentColor.current),
                        decorationBox = PartyNoticeDecoration(notice)
                    )
                }
                // align(Alignment.End) is available because this Text sits directly in a Column,
                // pinning the counter to the right edge.
                Text(
                    text = "${notice.value.length}/120",
                    color = ink.copy(alpha = 0.42f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.align(Alignment.End)
                )
            }
            // The status is shown only when it contains one of the two marker substrings; any
            // other status text is not rendered here.
            if (createStatus.contains("失败") || createStatus.contains("错误")) {
                Text(
                    text = createStatus,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 12.sp
                )
            }
        }
    }
}
