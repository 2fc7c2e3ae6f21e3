package com.belnefen.lightcontrol.data.content

/**
 * Every field has a default, so no arguments are needed.
 */
data class ToolboxTutorialMedia(
    val imageName: String = "",
    val detailImages: List<String> = emptyList(),
    val benefits: List<String> = emptyList(),
    val referenceUrl: String = "",
    val videoUrl: String = "",
    val referenceTitle: String = "查看教程",
    val videoTitle: String = "打开教程",
)
