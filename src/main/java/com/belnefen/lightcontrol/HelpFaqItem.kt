package com.belnefen.lightcontrol

/**
 * File-private; each entry carries its own id and category.
 */
private data class HelpFaqItem(val id: String, val category: String, val title: String, val answer: String)
