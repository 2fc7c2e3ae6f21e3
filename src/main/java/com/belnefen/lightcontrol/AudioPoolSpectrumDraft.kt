/*
 * Five required text fields; data-class equality and copy cover all of them.
 */
package com.belnefen.lightcontrol

internal data class AudioPoolSpectrumDraft(
    val id: String,
    val title: String,
    val mood: String,
    val color: String,
    val rhythm: String,
)
