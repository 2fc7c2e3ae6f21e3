/*
 * Provides two Material 3 bottom sheets for changing a device's round avatar.
 * DeviceAvatarOptionsSheet lists the available actions and hands each tap to a caller callback.
 * DeviceSystemAvatarSheet shows the bundled avatar drawables in a two-column grid and reports the
 * tapped one as a HomeBackgroundAsset. Neither sheet keeps any state of its own apart from the
 * sheet state, so the caller drives what is highlighted, what is enabled and when each sheet
 * closes. Dismissing either sheet by swipe or by tapping outside goes through onCancel, the same
 * as its cancel button.
 */
package com.belnefen.lightcontrol.devices

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.R
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundAsset

/**
 * Shows the built-in avatars and marks the one whose URI equals selectedUri; a null selectedUri
 * leaves every tile unmarked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DeviceSystemAvatarSheet(
    selectedUri: String?,
    onChoose: (HomeBackgroundAsset) -> Unit,
    onCancel: () -> Unit
) {
    val context = LocalContext.current
    val scheme = MaterialTheme.colorScheme
    // Each pair is a display name and a drawable id. The id also serves as the lazy-grid key, so
    // every id in the list must be unique, because the grid rejects duplicate keys.
    val avatars = listOf(
        "晶紫" to R.drawable.device_avatar_purple,
        "冰蓝" to R.drawable.device_avatar_blue,
        "樱粉" to R.drawable.device_avatar_pink,
        "金色" to R.drawable.device_avatar_gold,
        "舞台" to R.drawable.device_avatar_stage,
        "丝带" to R.drawable.device_avatar_ribbon,
        "水晶" to R.drawable.device_avatar_crystal,
        "星云" to R.drawable.device_avatar_nebula
    )
    // Setting skipPartiallyExpanded makes the sheet open straight to full height, with no
    // half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The default drag handle is turned off and a hand-drawn pill takes its place below.
    ModalBottomSheet(
        onDismissRequest = onCancel,
        sheetState = sheetState,
        containerColor = scheme.background,
        tonalElevation = 0.dp,
        dragHandle = null
    ) {
        // The column has a fixed 560dp height so that the weighted grid can fill whatever space
        // the header and the cancel button leave.
        Column(
            modifier = Modifier.fillMaxWidth().height(560.dp)
                .background(Brush.verticalGradient(listOf(scheme.primary.copy(alpha = 0.06f), scheme.background)))
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // This grey pill stands in for the drag handle that was disabled on the sheet.
            Box(modifier = Modifier.size(42.dp, 5.dp).background(Color.Gray.copy(alpha = 0.22f), CircleShape))
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("系统默认头像", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(
                    "选择一个夭光内置应援棒头像，保存后会同步到首页设备卡片。",
                    color = scheme.onBackground.copy(alpha = 0.58f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
            }
            // weight(1f) gives the grid only the leftover height, so longer lists scroll inside it
            // and the cancel button always stays on screen.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The tile's asset is built from its drawable id. Highlighting is a plain string
                // comparison between that asset's uri and selectedUri, so the selected tile only
                // shows as chosen if the caller stores the URI in exactly the same form.
                items(avatars, key = { it.second }) { (name, resId) ->
                    val asset = HomeBackgroundAsset(resourceAssetUri(context, resId))
                    val selected = selectedUri == asset.uri
                    // clip comes before border and clickable so that the border and the press
                    // ripple both follow the 18dp rounded corners.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(142.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .border(
                                1.5.dp,
                                if (selected) scheme.primary else scheme.onSurface.copy(alpha = 0.10f),
                                RoundedCornerShape(18.dp)
                            )
                            .clickable { onChoose(asset) }
                            .padding(10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Image(
                            painter = painterResource(resId),
                            contentDescription = name,
                            modifier = Modifier.size(90.dp).clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            name,
                            color = scheme.onSurface,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The status line and its colour switch together with the border colour,
                        // so the selected tile is marked in three places.
                        Text(
                            if (selected) "已选择" else "内置头像",
                            color = if (selected) scheme.primary else scheme.onSurface.copy(alpha = 0.5f),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            TextButton(
                onClick = onCancel,
                modifier = Modifier.fillMaxWidth().height(48.dp)
                    .background(scheme.primary.copy(alpha = 0.10f), CircleShape)
            ) { Text("取消", fontSize = 16.sp, fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * Offers the ways to replace a device avatar. The photo and system-avatar rows are always shown,
 * while the cutout, restore-original and restore-default rows depend on their flags. hasOriginal
 * defaults to false, so callers that don't pass it never show the restore-original row.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DeviceAvatarOptionsSheet(
    hasPhoto: Boolean,
    hasCustom: Boolean,
    busy: Boolean,
    onPhoto: () -> Unit,
    onCutout: () -> Unit,
    onRestore: () -> Unit,
    onSystem: () -> Unit,
    onCancel: () -> Unit,
    hasOriginal: Boolean = false,
    onRestoreOriginal: () -> Unit = {}
) {
    val scheme = MaterialTheme.colorScheme
    // As in the system sheet, the sheet opens fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onCancel,
        sheetState = sheetState,
        containerColor = scheme.surface,
        tonalElevation = 0.dp,
        dragHandle = null
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // One option row: a thin divider above a full-width button, disabled while busy
            @Composable
            fun action(label: String, callback: () -> Unit) {
                // The divider above each row separates it from the header or from the row before
                // it.
                HorizontalDivider(color = scheme.outlineVariant.copy(alpha = 0.45f))
                TextButton(
                    onClick = callback,
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    enabled = !busy
                ) {
                    Text(label, fontSize = 20.sp)
                }
            }

            Column(
                modifier = Modifier.padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = "更换圆形设备图像",
                    color = scheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "可上传本地图片，也可以选择夭光内置应援棒头像。",
                    color = scheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )
            }
            // The order of these calls is the order the rows appear on screen.
            action("从相册选择", onPhoto)
            // The cutout option only appears when hasPhoto is true.
            if (hasPhoto) action("一键抠图", onCutout)
            if (hasOriginal) action("恢复原图", onRestoreOriginal)
            if (hasCustom) action("恢复默认图像", onRestore)
            action("系统默认头像", onSystem)
            // This thick divider in the background colour reads as a gap that sets the cancel
            // button apart from the options.
            HorizontalDivider(thickness = 8.dp, color = scheme.background)
            // Cancel invokes the same onCancel used for swipe and outside-tap dismissal.
            TextButton(
                onClick = onCancel,
                modifier = Modifier.fillMaxWidth().height(54.dp)
            ) { Text("取消", fontSize = 20.sp) }
        }
    }
}
