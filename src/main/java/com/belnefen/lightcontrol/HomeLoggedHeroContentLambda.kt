/*
 * Lays out the logged-in home hero area inside a BoxWithConstraints: a header with the profile
 * name, a connection status pill and a style button, a scaled light-stick stage in the middle, and
 * a bottom row of two navigation buttons. The class holds every value and callback the layout
 * needs. Its Content extension copies them into locals, derives the stage height from the box's
 * maximum height, and builds the Compose tree. Most sizes are multiplied by scale, so one factor
 * resizes the hero. The click callbacks are only passed through to child composables, never
 * invoked here.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundAsset

/**
 * All inputs are read-only vals fixed at construction, so Content can only show different state
 * through a new instance.
 */
internal class HomeLoggedHeroContentLambda(
    private val scale: Float,
    private val onOpenHomeStyle: () -> Unit,
    private val demoOnly: Boolean,
    private val connected: Boolean,
    private val onOpenProfile: () -> Unit,
    private val title: String,
    private val nameColor: Color,
    private val hideLightstick: Boolean,
    private val avatar: HomeBackgroundAsset,
    private val avatarImage: ImageBitmap?,
    private val onOpenLightControl: () -> Unit,
    private val onOpenDeviceSwitch: () -> Unit,
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // Copies each property into a local of the same name, so the body below reads plain names
        // while the receiver is BoxWithConstraintsScope.
        val scale = this@HomeLoggedHeroContentLambda.scale
        val onOpenHomeStyle = this@HomeLoggedHeroContentLambda.onOpenHomeStyle
        val demoOnly = this@HomeLoggedHeroContentLambda.demoOnly
        val connected = this@HomeLoggedHeroContentLambda.connected
        val onOpenProfile = this@HomeLoggedHeroContentLambda.onOpenProfile
        val title = this@HomeLoggedHeroContentLambda.title
        val nameColor = this@HomeLoggedHeroContentLambda.nameColor
        val hideLightstick = this@HomeLoggedHeroContentLambda.hideLightstick
        val avatar = this@HomeLoggedHeroContentLambda.avatar
        val avatarImage = this@HomeLoggedHeroContentLambda.avatarImage
        val onOpenLightControl = this@HomeLoggedHeroContentLambda.onOpenLightControl
        val onOpenDeviceSwitch = this@HomeLoggedHeroContentLambda.onOpenDeviceSwitch
        val maxHeight = maxHeight
        // stageMinHeight holds the upper bound and stageMaxHeight the lower, so stageHeight is
        // clamped to the range 136dp*scale to 196dp*scale. At scale 1, a 340dp box gives
        // 340−176=164dp, a 300dp box gives 136dp, and a 400dp box gives 196dp.
        val stageMinHeight = 196.dp * scale
        val stageMaxHeight = 136.dp * scale
        val stageHeight = minOf(stageMinHeight, maxOf(stageMaxHeight, maxHeight - 176.dp * scale))


            Column(
                modifier = Modifier.fillMaxSize(),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 22.dp * scale, top = 20.dp * scale, end = 22.dp * scale),
                    verticalAlignment = Alignment.Top,
                ) {
                    // weight(1f) gives the name and status column all width the edit circle button
                    // leaves free, so a long title ellipsizes on one line instead of pushing the
                    // button out.
                    Column(modifier = Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            HomeMiniEditIcon(onClick = onOpenProfile, scale = scale)
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = title,
                                modifier = Modifier.weight(1f),
                                color = nameColor,
                                fontSize = (28 * scale).sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                            )
                        }
                        Spacer(modifier = Modifier.height(8.dp * scale))
                        HomeSignalPill(
                            label = when {
                                // demoOnly is checked first, so a demo preview shows its
                                // not-connected label even when connected is true.
                                demoOnly -> "演示预览 · 未连接"
                                connected -> "已连接"
                                else -> "信号已断开"
                            },
                        )
                    }
                    HomeEditCircleButton(onClick = onOpenHomeStyle, scale = scale)
                }

                // This spacer and the matching one below split the leftover height equally,
                // centring the stage between header and buttons, and each keeps at least
                // 6dp*scale.
                Spacer(modifier = Modifier.weight(1f).heightIn(min = 6.dp * scale))
                // offset moves the drawn stage 62dp*scale right and 2dp up without changing the
                // space it takes in the Column.
                HomeStickStageFrame(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(stageHeight)
                        .offset(x = 62.dp * scale, y = (-2).dp),
                    baseScale = scale * 0.9f,
                    scale,
                ) {
                    HomeLoggedHeroStageContent(
                        hideLightstick = hideLightstick,
                        avatar = avatar,
                        avatarImage = avatarImage,
                    )
                }
                Spacer(modifier = Modifier.weight(1f).heightIn(min = 6.dp * scale))

                // The primary button takes the width left after the fixed 136dp*scale secondary
                // button and the unscaled 14dp gap.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 22.dp * scale, end = 22.dp * scale, bottom = 10.dp * scale),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    HomePrimaryButton(
                        label = "进入灯光控制",
                        trailingIcon = HomeButtonIcon.Chevron,
                        onClick = onOpenLightControl,
                        modifier = Modifier.weight(1f),
                        height = 48.dp * scale,
                        textSize = scale * 20f,
                        enabled = true,
                    )
                    HomeSecondaryButton(
                        label = "设备管理",
                        onClick = onOpenDeviceSwitch,
                        modifier = Modifier.width(136.dp * scale),
                        scale = scale,
                    )
                }
            }
    }
}
