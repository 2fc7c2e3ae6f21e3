/*
 * Builds the contents of the busy card: a small spinner beside a bold "reading image" line, with a
 * dimmer note asking the user to wait while a cloud-stored image finishes downloading.
 */
package com.belnefen.lightcontrol.ui.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LoadingIndicatorContent(
    scheme: ColorScheme
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // With no progress value given, the spinner is indeterminate.
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        // Because the column has weight(1f), the wrapping text takes all the row's width left
        // beside the spinner.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text("正在读取图片", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            // At 62% alpha of onBackground, the note reads as secondary to the heading.
            Text(
                "如果图片保存在云端，请等待系统完成下载。",
                color = scheme.onBackground.copy(alpha = 0.62f),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
