/*
 * Drops a cache stage by calling its discard method.
 */
package com.belnefen.lightcontrol.data.party

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.prepareFileDiscard(stage: PartyCacheStage) {
    stage.discard()
}
