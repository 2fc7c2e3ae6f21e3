/*
 * Tears down an old session: waits for its control and operation jobs to finish, then cancels any
 * open transaction and stops the old local API.
 */
package com.belnefen.lightcontrol.transmitter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

import org.json.JSONObject

internal suspend fun disconnectCleanup(
    oldControl: Job?,
    oldOperation: Job?,
    transaction: String?,
    cleanupScope: CoroutineScope,
    oldLocal: TxLocalAPI
) {
    try {
            oldControl?.join()
            oldOperation?.join()
            transaction?.let {
                // Failures are swallowed so that a failed cancel still lets the stop request go
                // out.
                runCatching {
                    oldLocal.send(
                        "profile",
                        JSONObject().put("command", "CANCEL $it")
                    )
                }
            }
            runCatching { oldLocal.send("stop") }
        } finally {
            cleanupScope.cancel()
        }
    }
