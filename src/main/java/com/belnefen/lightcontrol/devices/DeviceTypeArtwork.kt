/*
 * Maps a device profile key to the drawable that depicts that kind of device.
 */
package com.belnefen.lightcontrol.devices

import com.belnefen.lightcontrol.R

/**
 * Any key not listed here falls back to the generic artwork.
 */
fun deviceTypeArtwork(profileKey: String): Int =
    when (profileKey) {
        "belnefen_ydp" -> R.drawable.device_type_heart
        "ledble", "ltfa86" -> R.drawable.device_type_lightstick
        "broadcast_bracelet" -> R.drawable.device_type_bracelet
        "belnefen_transmitter" -> R.drawable.device_type_transmitter
        else -> R.drawable.device_type_generic
    }
