package com.belnefen.lightcontrol.ui.components

/** Keys of the glyphs that the ParityIcon composable draws. */
enum class ParityIcon {
    TextFormat, Tools, MusicList, Lightbulb, Sparkles, BookPages, PersonCircle, Headphones, Antenna,
}
