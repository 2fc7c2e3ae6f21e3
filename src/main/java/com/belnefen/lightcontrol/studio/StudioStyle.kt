/*
 * Lists the studio styles, each with a Chinese display title.
 */
package com.belnefen.lightcontrol.studio

enum class StudioStyle(val title: String) {
    balanced("跟随音乐"), soft("柔和流动"), energetic("节奏鲜明"),
    audioDriven("随歌起伏"), slowBreath("深色呼吸"), colorTide("双色潮汐"), beatBreath("节拍呼吸")
}
