/*
 * Pairs a section heading with its ordered list of bullet lines.
 */
package com.belnefen.lightcontrol.ui.screens.mine

internal data class PrivacySection(
    val title: String,
    val bullets: List<String>,
)
