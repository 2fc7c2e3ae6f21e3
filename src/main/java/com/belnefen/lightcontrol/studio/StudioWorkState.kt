/*
 * Holds Compose-observable flags, progress, errors, attempt counters and jobs for studio work, so
 * any change recomposes the readers.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job

internal class StudioWorkState {
    var working by mutableStateOf(false)
    var preparing by mutableStateOf(true)
    var leaving by mutableStateOf(false)
    var preparationJob by mutableStateOf<Job?>(null)
    var operationTitle by mutableStateOf<String?>(null)
    var operationProgress by mutableStateOf<Float?>(null)
    var operationJob by mutableStateOf<Job?>(null)
    var initializationAttempt by mutableIntStateOf(0)
    var initializationError by mutableStateOf<String?>(null)
    var showInitializationError by mutableStateOf(false)
    var libraryLoaded by mutableStateOf(false)
    var exampleAttempt by mutableIntStateOf(0)
    var exampleProgress by mutableStateOf<Float?>(null)
    var exampleError by mutableStateOf<String?>(null)
    var waveformAttempt by mutableIntStateOf(0)
    var waveformError by mutableStateOf<String?>(null)

    /**
     * True while working, preparing or leaving is set, or while the library is not loaded. A fresh
     * instance is therefore busy, because preparing starts true and libraryLoaded starts false.
     */
    val busy: Boolean get() = working || preparing || !libraryLoaded || leaving
}
