package com.belnefen.lightcontrol.ui.screens.home

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Adds the whole self-check as a single lazy-list item, passing all five statuses through
 * unchanged.
 */
fun LazyListScope.ConnectionSelfCheckItem(
    blePermission: String,
    localNetworkStatus: String,
    microphoneStatus: String,
    photoStatus: String,
    cameraStatus: String
) {
    item {
        GlassPanel {
            ConnectionSelfCheckContent(
                blePermission = blePermission,
                localNetworkStatus = localNetworkStatus,
                microphoneStatus = microphoneStatus,
                photoStatus = photoStatus,
                cameraStatus = cameraStatus
            )
        }
    }
}
