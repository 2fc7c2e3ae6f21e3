/*
 * Tutorial entry pairing its own title, tag, category and summary with an external page's title,
 * description and URL.
 */
package com.belnefen.lightcontrol

import com.belnefen.lightcontrol.data.content.ToolboxTutorialMedia

/**
 * media may be omitted; it defaults to a no-argument ToolboxTutorialMedia.
 */
data class ToolboxTutorial(
    val id: String,
    val title: String,
    val tag: String,
    val category: String,
    val summary: String,
    val externalTitle: String,
    val externalDescription: String,
    val externalUrl: String,
    val media: ToolboxTutorialMedia = ToolboxTutorialMedia()
)
