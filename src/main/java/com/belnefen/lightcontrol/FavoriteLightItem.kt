/*
 * Holds one saved light entry; savedAt is nullable, so callers must handle a missing time.
 */
package com.belnefen.lightcontrol

import androidx.compose.ui.graphics.Color

data class FavoriteLightItem(
    val title: String,
    val detail: String,
    val type: String,
    val color: Color,
    val savedAt: Long?,
)
