/*
 * Holds one optional background asset per screen orientation; asset reads the slot for the given
 * orientation, and setting returns a copy with only that slot replaced, leaving the receiver
 * unchanged.
 */
package com.belnefen.lightcontrol.ui.screens.home

import java.io.Serializable

data class HomeBackgroundPair(
    val portrait: HomeBackgroundAsset? = null,
    val landscape: HomeBackgroundAsset? = null
) : Serializable {
    fun asset(landscape: Boolean): HomeBackgroundAsset? =
        if (landscape) this.landscape else portrait

    fun setting(landscape: Boolean, asset: HomeBackgroundAsset?): HomeBackgroundPair =
        if (landscape) copy(landscape = asset) else copy(portrait = asset)
}
