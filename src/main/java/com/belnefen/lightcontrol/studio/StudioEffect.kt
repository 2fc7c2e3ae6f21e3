/*
 * Lighting effects, each with a title for display.
 */
package com.belnefen.lightcontrol.studio

enum class StudioEffect(val title: String) {
    solid("常亮"), fade("渐变"), breathe("呼吸"), pulse("闪烁"), music("声控")
}
