package com.belnefen.lightcontrol.ui.screens.mine

/**
 * A screenshot attached to feedback; equality compares all four fields.
 */
internal data class FeedbackAttachment(
    val fileName: String,
    val mimeType: String,
    val dataURL: String,
    val message: String
)
