/*
 * Immutable value record of an audio effect's kind, title and detail strings plus an integer image
 * value.
 */
package com.belnefen.lightcontrol.ydp

data class YdpAudioEffect(
    val kind: String,
    val title: String,
    val detail: String,
    val image: Int,
)
