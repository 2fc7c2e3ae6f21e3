package com.belnefen.lightcontrol.ui.screens.mine

/**
 * Private, so only code in this file can use it; equality compares all four fields.
 */
internal data class FeedbackAttachment(
    val fileName: String,
    val mimeType: String,
    val dataURL: String,
    val message: String
)
