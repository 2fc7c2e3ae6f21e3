/*
 * Pairs a title with a detail line, and is visible only inside this file.
 */
package com.belnefen.lightcontrol

private data class DeviceStatFeedback(val title: String, val detail: String)
