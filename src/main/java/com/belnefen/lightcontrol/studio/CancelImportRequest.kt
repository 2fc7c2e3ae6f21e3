/*
 * Cancels one import request by passing its ID to importTransactions.
 */
package com.belnefen.lightcontrol.studio

fun cancelImportRequest(
    importTransactions: StudioImportTransactions,
    requestID: String
) {
    importTransactions.cancel(requestID)
}
