/*
 * Immutable record of an effect's title, kind and category strings, with value-based equality from
 * the data class.
 */
package com.belnefen.lightcontrol.ydp

data class YdpEffect(
    val title: String,
    val kind: String,
    val category: String,
)
