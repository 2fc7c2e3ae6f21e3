/*
 * Holds one privacy document's text as titled sections; status and update date have defaults.
 */
package com.belnefen.lightcontrol.ui.screens.mine

internal data class PrivacyDocument(
    val title: String,
    val summary: String,
    val status: String = "查看",
    val updatedAt: String = "2026-05-07",
    val scope: String,
    val sections: List<PrivacySection>,
)
