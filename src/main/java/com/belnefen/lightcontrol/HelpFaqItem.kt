package com.belnefen.lightcontrol

/**
 * Each entry carries its own id and category.
 */
internal data class HelpFaqItem(val id: String, val category: String, val title: String, val answer: String)
