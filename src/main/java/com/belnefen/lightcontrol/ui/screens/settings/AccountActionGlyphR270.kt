/*
 * Enumerates three glyph choices; their ordinals follow the declaration order shown.
 */
package com.belnefen.lightcontrol.ui.screens.settings

enum class AccountActionGlyphR270 {
    PhonePlus,
    Logout,
    Trash,
}
