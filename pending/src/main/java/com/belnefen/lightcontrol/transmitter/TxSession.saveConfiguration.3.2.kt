package com.belnefen.lightcontrol.transmitter

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

// Best-effort cancel of the open profile transaction; runs even if the caller was cancelled.
internal suspend fun TxSession.cancelProfile(profile: String) =
    withContext(NonCancellable) {
        runCatching { profileCommand(profile, "CANCEL $profile") }
        // Cleared even if CANCEL fails, because runCatching swallows that failure.
        activeTransactionProfile = null
    }
