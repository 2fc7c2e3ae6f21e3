@file:JvmName("LightFavoriteStoreKt")

package com.belnefen.lightcontrol

import androidx.compose.runtime.compositionLocalOf
import com.belnefen.lightcontrol.protocol.LightRgbColor

/**
 * The default ignores both arguments, so calls without a provider do nothing.
 */
internal val LocalLightFavoriteAction = compositionLocalOf<(String, String) -> Unit> { { _, _ -> } }

/**
 * The colour the old store saved under a name. Names carry a basic colour word (红, 橙, 黄, 绿, 青,
 * 蓝, 紫, 粉, 白); any other name reads as white.
 */
internal fun lightColorForName(name: String): LightRgbColor = when {
    "粉" in name -> LightRgbColor(236, 72, 153)
    "紫" in name -> LightRgbColor(139, 92, 246)
    "红" in name -> LightRgbColor(255, 0, 0)
    "橙" in name -> LightRgbColor(255, 128, 0)
    "黄" in name -> LightRgbColor(255, 220, 0)
    "绿" in name -> LightRgbColor(0, 255, 0)
    "青" in name -> LightRgbColor(0, 255, 255)
    "蓝" in name -> LightRgbColor(0, 0, 255)
    else -> LightRgbColor(255, 255, 255)
}
