package com.belnefen.lightcontrol.ui.screens.mine

/**
 * A no-argument instance is an empty draft with a preset problem type.
 */
internal data class FeedbackDraftState(
    val problemType: String = "功能建议",
    val problemDescription: String = "",
    val contact: String = "",
    val screenshotNote: String = "",
    val attachment: FeedbackAttachment? = null,
    val status: String = "",
)
