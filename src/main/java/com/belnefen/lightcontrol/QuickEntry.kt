/*
 * Immutable record holding a title, a subtitle and an enabled flag.
 */
package com.belnefen.lightcontrol

private data class QuickEntry(val title: String, val subtitle: String, val enabled: Boolean)
